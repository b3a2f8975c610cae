/*
 * Base class of the server answers, filled by the JSON parser through the setters; each answer
 * type extends it with its own fields.
 */
package me.torrenor.mobilecg.net.protocol;

import me.torrenor.mobilecg.KeepAll;

/**
 * What every server answer carries: a result code (2000 is success; the actions compare others
 * such as 4019 or 4042) and a message. A missing code reads as 0.
 */
@KeepAll
public class BaseResult {
    private int resultCode;
    private String resultMsg;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    @Override
    public String toString() {
        // Subclasses that print their own fields override this, as CountryCodeResult does.
        return "BaseResult{resultCode=" + resultCode + ", resultMsg='" + resultMsg + "'}";
    }
}
