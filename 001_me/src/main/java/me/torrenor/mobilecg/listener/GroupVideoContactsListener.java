/*
 * Receives one-at-a-time membership changes for two groups: actors as MemberInfo and watchers as
 * DuduGroupContact.
 */
package me.torrenor.mobilecg.listener;

import me.torrenor.mobilecg.database.entity.DuduGroupContact;
import me.torrenor.mobilecg.model.MemberInfo;

public interface GroupVideoContactsListener {
  public void removeOneActor(MemberInfo memberInfo);

  public void addOneActor(MemberInfo memberInfo);

  public void addOneWatcher(DuduGroupContact member);

  public void removeOneWatcher(DuduGroupContact member);
}
