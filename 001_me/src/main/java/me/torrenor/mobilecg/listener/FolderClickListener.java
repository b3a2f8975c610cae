/*
 * Declares one method that passes the folder's row together with its path and name.
 */
package me.torrenor.mobilecg.listener;

/**
 * Receives the image folder tapped in the folder list: its row, path and display name.
 */
public interface FolderClickListener {
    void onItemClick(int position, String path, String name);
}
