package me.torrenor.mobilecg.net.protocol;

import me.torrenor.mobilecg.KeepAll;

/**
 * One member of a live chat room (ChatRoomInfo "members"); the SDK only passes these on.
 */
@KeepAll
public class AudienceInfo {
}
