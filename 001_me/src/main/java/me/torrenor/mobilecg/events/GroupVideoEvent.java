/*
 * Fixes the type parameter of BaseEvent to CreateGroupVideoResult and adds no members.
 */
package me.torrenor.mobilecg.events;

import me.torrenor.mobilecg.net.protocol.CreateGroupVideoResult;

public class GroupVideoEvent extends BaseEvent<CreateGroupVideoResult> {
}
