/*
 * Describes one entry of an image list: its path, thumbnail path and ids, a type, selection state,
 * list position, system id, modification time and a count. All of these are set in the constructor
 * and can be changed through plain setters, and clone copies an entry field by field.
 */
package me.torrenor.mobilecg.model;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.constant.ImageCellType;

@KeepAll
public class ImageCell implements Cloneable {

  // 图片在相册中的路径
  private String path;
  // 缩略图路径
  private String thumbs;
  // 缩略图存储在系统中的id
  private String thumbIds;
  // 图片类型
  private ImageCellType type;
  // 是否被选中
  private boolean isSeleted;
  // 此数据在列表中的位置
  private int order;
  // 此文件在系统中的ID
  private long id;
  // 最后修改时间
  private long modify;
  // 图片的数量
  private int count;

  /**
   * Parameters run path, thumbs, thumbIds, type, isSeleted, order, id, modify, count. The
   * assignments below use a different order, so match arguments by this signature.
   */
  public ImageCell(String path, String thumbs, String thumbIds, ImageCellType type,
      boolean isSeleted, int order, long id, long modify, int count) {
    super();
    this.path = path;
    this.type = type;
    this.isSeleted = isSeleted;
    this.thumbs = thumbs;
    this.thumbIds = thumbIds;
    this.order = order;
    this.id = id;
    this.modify = modify;
    this.count = count;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getThumbs() {
    return thumbs;
  }

  public void setThumbs(String thumbs) {
    this.thumbs = thumbs;
  }

  public ImageCellType getType() {
    return type;
  }

  public void setType(ImageCellType type) {
    this.type = type;
  }

  public boolean isSeleted() {
    return isSeleted;
  }

  public void setSeleted(boolean isSeleted) {
    this.isSeleted = isSeleted;
  }

  public int getOrder() {
    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  public void setId(long id) {
    this.id = id;
  }

  public long getId() {
    return id;
  }

  public String getThumbIds() {
    return thumbIds;
  }

  public void setThumbIds(String thumbIds) {
    this.thumbIds = thumbIds;
  }

  public void setModify(long modify) {
    this.modify = modify;
  }

  public long getModify() {
    return modify;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public int getCount() {
    return count;
  }

  @Override
  public String toString() {
    // Lists all nine fields in declaration order.
    return "ImageCell [path="
        + path
        + ", thumbs="
        + thumbs
        + ", thumbIds="
        + thumbIds
        + ", type="
        + type
        + ", isSeleted="
        + isSeleted
        + ", order="
        + order
        + ", id="
        + id
        + ", modify="
        + modify
        + ", count="
        + count
        + "]";
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Object.clone gives a shallow copy: primitives are duplicated, while the String and type
    // references are shared. CloneNotSupportedException is declared, so callers must catch or
    // rethrow it.
    return super.clone();
  }
}
