/*
 * Asks the StorageManager of the application registered with Utils.init for its volumes. A
 * removable volume that is present but not mounted does not count.
 */
package com.galbero.util

import android.os.Environment
import android.os.storage.StorageManager
import com.blankj.utilcode.util.Utils

object DiskUtil {
    // True while a removable storage volume is mounted
    fun hasRemovableDisk(): Boolean = Utils.getApp().getSystemService(StorageManager::class.java)
        .storageVolumes.any { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
}
