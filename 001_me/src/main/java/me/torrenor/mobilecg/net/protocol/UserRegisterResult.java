package me.torrenor.mobilecg.net.protocol;

import me.torrenor.mobilecg.KeepAll;

/**
 * Answer of the user register and device bind requests; nothing reads more than the result code.
 */
@KeepAll
public class UserRegisterResult extends BaseResult {
}
