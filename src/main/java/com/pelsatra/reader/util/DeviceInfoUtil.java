/*
 * Collects device identifiers: an IMEI with ANDROID_ID as fallback, and a MAC address.
 * getMacAddress tries up to three sources in turn. First it tries a named interface (eth1, else
 * wlan0), then the interface that owns the first non-loopback address without a colon, then a scan
 * of all interfaces for wlan0. DEFAULT_MAC marks a source that found nothing. The MAC helpers
 * catch and print their exceptions instead of throwing them.
 */
package com.pelsatra.reader.util;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelsatra.reader.common.GlobalApp;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class DeviceInfoUtil {


    /**
     * 获取设备的IMEI号，获取不到时使用ANDROID_ID。
     */
    public static String getImei() {
        String imei = "";
        // The IMEI is read only when READ_PHONE_STATE is granted. Without that permission, or when
        // the manager yields null or empty, the ANDROID_ID fallback below is used.
        if (ActivityCompat.checkSelfPermission(GlobalApp.getInstance(), Manifest.permission.READ_PHONE_STATE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) GlobalApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                imei = tm.getDeviceId();
            }
        }
        if (TextUtils.isEmpty(imei)) {
            imei = getAndroidId();
        }
        return imei;
    }
    private static String getAndroidId() {
        String ANDROID_ID = Settings.Secure.getString(
                GlobalApp.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Turns a null or empty ANDROID_ID into "", so getImei returns "" rather than null when
        // both sources fail.
        if (TextUtils.isEmpty(ANDROID_ID)) {
            // 如果获取失败，设置为默认值
            ANDROID_ID = "";
        }
        return ANDROID_ID;
    }
    /**
     * Returned by the helpers that use it when they cannot produce an address. getMacAddress
     * compares against it to decide whether to try the next source.
     */
    private static final String DEFAULT_MAC = "02:00:00:00:00:00";

    /**
     * 获取Mac地址：依次尝试 eth1/wlan0 网卡、本机IP对应网卡、遍历得到的wlan0 网卡
     */
    public static String getMacAddress() {
        String mac = getEthernetMac();
        // getEthernetMac can return "" or null as well as a formatted address, so both are checked
        // before falling back.
        if (TextUtils.isEmpty(mac) ||mac.equals(DEFAULT_MAC)) {
            mac = getMacFromInetAddress();
        }
        // getMacFromInetAddress never returns null, so mac is non-null here, and only DEFAULT_MAC
        // leads to the wlan0 scan.
        if(mac.equals(DEFAULT_MAC)) {
            mac = getMacFromWlan0();
        }
        return mac;
    }

    /**
     * 通过WifiManager获取Mac地址
     */
    private static String getWifiMac(){
        WifiManager wifiMgr = (WifiManager) GlobalApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr == null) {
            return DEFAULT_MAC;
        }
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if (wifiInfo == null){
            return DEFAULT_MAC;
        }
        String wifiMac = wifiInfo.getMacAddress();
        if (!TextUtils.isEmpty(wifiMac) && !TextUtils.isEmpty(wifiMac.trim())){
            return wifiMac.trim();
        }
        return DEFAULT_MAC;
    }


    /**
     * 通过本机IP地址对应的网卡获取Mac地址
     * @return 返回地址或默认地址
     */
    private static String getMacFromInetAddress() {
        InetAddress inetAddress = getLocalInetAddress();
        if (inetAddress == null){
            return DEFAULT_MAC;
        }

        try {
            // 1. 通过 InetAddress 获取对应网络接口的 Mac 地址
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(inetAddress);
            if(networkInterface != null) {
                byte[] macBytes = networkInterface.getHardwareAddress();
                StringBuilder mac = new StringBuilder();

                // Each byte is masked to 0–255 and written as two hex digits, then the whole
                // string is upper-cased. For example, bytes {10, -1} give "0a" and "ff", are
                // joined as "0a:ff" and are returned as "0A:FF".
                for (int j = 0; macBytes != null && j < macBytes.length; j++) {
                    if (j != 0) {
                        mac.append(':');
                    }
                    int b = macBytes[j] & 0xFF;
                    String buf = Integer.toHexString(b);
                    if (buf.length() == 1) {
                        buf = '0' + buf;
                    }
                    mac.append(buf);
                }

                return mac.toString().toUpperCase();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return DEFAULT_MAC;
    }

    private static InetAddress getLocalInetAddress() {
        InetAddress ip = null;
        try {
            //列举
            Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces();
            while (en_netInterface != null && en_netInterface.hasMoreElements()) {
                NetworkInterface ni = en_netInterface.nextElement();//得到 下一个元素
                Enumeration<InetAddress> en_ip = ni.getInetAddresses(); //得到所有ip
                while (en_ip.hasMoreElements()) {
                    ip = en_ip.nextElement();
                    // Keeps the first non-loopback address whose text has no colon, which leaves
                    // out IPv6 forms. Any other address is reset to null so the outer loop moves
                    // on to the next interface.
                    if (!ip.isLoopbackAddress() && !ip.getHostAddress().contains(":"))
                        break;
                    else
                        ip = null;
                }
                // Ends the interface walk at the first match. If none matches, ip stays null and
                // the caller returns DEFAULT_MAC.
                if (ip != null) {
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ip;
    }

    private static String getMacFromWlan0() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            if (all == null) {
                return DEFAULT_MAC;
            }
            for (NetworkInterface nif : all) {
                // Only an interface named wlan0, in any letter case, is used, and the method
                // returns on the first one found.
                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return DEFAULT_MAC;
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X prints a negative byte as its unsigned value, so -1 becomes "FF:". The
                    // trailing colon is dropped below, turning "1A:FF:" into "1A:FF".
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DEFAULT_MAC;
    }

    /** eth1 网卡（没有时用 wlan0）的 mac 地址 */
    private static String getEthernetMac() {
        StringBuffer res1 = new StringBuffer();
        try {
            // eth1 is tried first, and wlan0 only when eth1 does not exist. If neither exists the
            // result is "".
            NetworkInterface nif = NetworkInterface.getByName("eth1");
            if (nif == null){
                nif = NetworkInterface.getByName("wlan0");
            }
            if (nif == null){
                return "";
            }
            byte[] macBytes = nif.getHardwareAddress();
            for (byte b : macBytes) {
                res1.append(String.format("%02X:", b));
            }

            if (res1.length() > 0) {
                res1.deleteCharAt(res1.length() - 1);
            }
            return res1.toString();
        } catch (SocketException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception other than SocketException, so the caller gets null in
        // that case.
        return null;
    }

}
