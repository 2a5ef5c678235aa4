package com.telvadex.kidtvlock.receiver;

/**
 * 设备管理员接收器
 */
public final class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
}
