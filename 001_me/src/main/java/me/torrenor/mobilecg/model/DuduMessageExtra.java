/*
 * Holds per-message extras (timeInternal, unreadStaus, srcFile, progress, animation,
 * againstStatus, isResend, desc, descLang, notSupportSend) that fastjson maps under the JSONField
 * key names. It is Serializable and Cloneable. Its equals and hashCode compare only the first
 * seven of those fields, so two extras that differ only in desc, descLang or notSupportSend are
 * equal.
 */
package me.torrenor.mobilecg.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.types.JsonObject;

import java.io.Serializable;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class DuduMessageExtra implements JsonObject, Serializable, Cloneable {

  private static final long serialVersionUID = 4735180204920110976L;
  /**
   * fastjson reads and writes each field under the name in its JSONField, not the Java name.
   * Renaming a Java field therefore keeps the JSON unchanged, while editing a name string changes
   * the key.
   */
  @JSONField(name = "time_internal")
  private int timeInternal;
  @JSONField(name = "unread_staus")
  private String unreadStaus;
  @JSONField(name = "src_file")
  private String srcFile;
  @JSONField(name = "progress")
  private double progress;
  /**
   * 动画值
   */
  @JSONField(name = "animation")
  private int animation;
  /**
   * 对决状态
   */
  @JSONField(name = "is_have_against")
  private String againstStatus;
  /**
   * 重发状态
   */
  @JSONField(name = "is_resend")
  private boolean isResend;
  /**
   * 描述
   */
  @JSONField(name = "desc")
  private String desc;
  /**
   * 描述语言
   */
  @JSONField(name = "desc_lang")
  private String descLang;
  /**
   * 是否不支持发送
   */
  @JSONField(name = "not_support_send")
  private boolean notSupportSend;

  /**
   * Leaves isResend, desc, descLang and notSupportSend at their defaults: false, null, null,
   * false.
   */
  public DuduMessageExtra(int timeInternal, String unreadStaus, String srcFile, double progress,
      int animation, String againstStatus) {
    this.timeInternal = timeInternal;
    this.unreadStaus = unreadStaus;
    this.srcFile = srcFile;
    this.progress = progress;
    this.animation = animation;
    this.againstStatus = againstStatus;
  }

  /**
   * Same as the six-argument constructor, but also sets isResend.
   */
  public DuduMessageExtra(int timeInternal, String unreadStaus, String srcFile, double progress,
      int animation, String againstStatus, boolean isResend) {
    super();
    this.timeInternal = timeInternal;
    this.unreadStaus = unreadStaus;
    this.srcFile = srcFile;
    this.progress = progress;
    this.animation = animation;
    this.againstStatus = againstStatus;
    this.isResend = isResend;
  }

  @Override
  public String toString() {
    // Prints the six fields set by the first constructor; isResend, desc, descLang and
    // notSupportSend do not appear.
    return "DuduMessageExtra [timeInternal=" + timeInternal + ", unreadStaus=" + unreadStaus
        + ", srcFile=" + srcFile + ", progress=" + progress + ", animation=" + animation
        + ", againstStatus=" + againstStatus + "]";
  }

  public boolean isResend() {
    return isResend;
  }

  public void setResend(boolean isResend) {
    this.isResend = isResend;
  }

  public String getAgainstStatus() {
    return againstStatus;
  }

  public void setAgainstStatus(String againstStatus) {
    this.againstStatus = againstStatus;
  }

  public int getAnimation() {
    return animation;
  }

  public void setAnimation(int animation) {
    this.animation = animation;
  }

  public double getProgress() {
    return progress;
  }

  public void setProgress(double progress) {
    this.progress = progress;
  }

  /**
   * Leaves every field at its Java default: 0, 0.0, false or null.
   */
  public DuduMessageExtra() {

  }

  public int getTimeInternal() {
    return timeInternal;
  }

  public void setTimeInternal(int timeInternal) {
    this.timeInternal = timeInternal;
  }

  public String getUnreadStaus() {
    return unreadStaus;
  }

  public void setUnreadStaus(String unreadStaus) {
    this.unreadStaus = unreadStaus;
  }

  public String getSrcFile() {
    return srcFile;
  }

  public void setSrcFile(String srcFile) {
    this.srcFile = srcFile;
  }

  @Override
  public int hashCode() {
    // Combines the seven compared fields with the usual 31-multiplier scheme, so it agrees with
    // equals; any field added to equals must be added here too.
    final int prime = 31;
    int result = 1;
    result = prime * result + (againstStatus == null ? 0 : againstStatus.hashCode());
    result = prime * result + animation;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = prime * result + (isResend ? 1231 : 1237);
    long temp;
    temp = Double.doubleToLongBits(progress);
    // Folds the 64-bit pattern of progress into an int the way Double.hashCode does.
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + (srcFile == null ? 0 : srcFile.hashCode());
    result = prime * result + timeInternal;
    result = prime * result + (unreadStaus == null ? 0 : unreadStaus.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Requires an exact class match, so a subclass instance is never equal to a plain
    // DuduMessageExtra.
    if (getClass() != obj.getClass())
      return false;
    DuduMessageExtra other = (DuduMessageExtra) obj;
    if (againstStatus == null) {
      if (other.againstStatus != null)
        return false;
    } else if (!againstStatus.equals(other.againstStatus))
      return false;
    if (animation != other.animation)
      return false;
    if (isResend != other.isResend)
      return false;
    // Comparing bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0, matching the hash
    // above.
    if (Double.doubleToLongBits(progress) != Double.doubleToLongBits(other.progress))
      return false;
    if (srcFile == null) {
      if (other.srcFile != null)
        return false;
    } else if (!srcFile.equals(other.srcFile))
      return false;
    if (timeInternal != other.timeInternal)
      return false;
    if (unreadStaus == null) {
      if (other.unreadStaus != null)
        return false;
    } else if (!unreadStaus.equals(other.unreadStaus))
      return false;
    return true;
  }

  public String getDesc() {
    return desc;
  }

  public String getDescLang() {
    return descLang;
  }

  public void setDesc(final String desc) {
    this.desc = desc;
  }

  public void setDescLang(final String descLang) {
    this.descLang = descLang;
  }

  public boolean isNotSupportSend() {
    return notSupportSend;
  }

  public void setNotSupportSend(final boolean notSupportSend) {
    this.notSupportSend = notSupportSend;
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return null;
  }

}
