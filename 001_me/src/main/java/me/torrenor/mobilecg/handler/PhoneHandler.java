/*
 * Rates the device's CPU on a scale from 0 to 4 for getLocalCpuCapacity. Each call rebuilds a
 * PhoneInfo from scratch: it parses /proc/cpuinfo for the hardware name and core count, reads each
 * core's maximum frequency file under /sys, and adds the Build fields. The hardware name is first
 * matched against the static cpuConfigs table. Only when nothing matches does a fallback rank the
 * device by core count and top frequency in MHz. The constructor also wraps a NetHandler in the
 * proxy from NetHandlerRetryInvocationHandler.
 */
package me.torrenor.mobilecg.handler;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.handler.interfaces.IPhoneHandler;
import me.torrenor.mobilecg.model.PhoneInfo;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.util.Utils;

public class PhoneHandler implements IPhoneHandler {

    private Context context_;
    private PhoneHandler(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Constructs a new instance on every call, with no caching, so each caller gets its own
     * handler and proxy.
     */
    public static PhoneHandler getInstance_(Context context) {
        return new PhoneHandler(context);
    }

    /**
     * Replaces the plain NetHandler with the proxy returned by
     * NetHandlerRetryInvocationHandler.newInstance, cast back to INetHandler, so later calls pass
     * through that proxy.
     */
    private void init_() {
        netHandler = NetHandler.getInstance_(context_);
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
    }

    INetHandler netHandler;

    /**
     * A failure while reading /proc/cpuinfo is caught and printed, and the count and hardware
     * fields are then left as PhoneInfo holds them instead of an exception being thrown.
     */
    private PhoneInfo getPhoneInfo() {
        PhoneInfo phoneInfo = new PhoneInfo();
        String fileName = "/proc/cpuinfo";
        try {
            FileReader fr = new FileReader(fileName);
            BufferedReader reader = new BufferedReader(fr, 8192);
            String line = null;
            int cpuCount = 0;
            while ((line = reader.readLine()) != null) {
                // Lines have the form "key : value", so splitting on ':' and trimming the key
                // matches entries such as "processor : 0". The hardware value is stored untrimmed
                // and reaches CPUConfig.is exactly as read.
                String[] strs = line.split(":");
                if ("Hardware".equals(strs[0].trim())) {
                    phoneInfo.setCpuHardware(strs[1]);
                }
                // Each "processor" entry is one core, so the count equals the number of such
                // lines.
                if ("processor".equals(strs[0].trim())) {
                    cpuCount++;
                }
            }
            reader.close();
            phoneInfo.setCpuCount(cpuCount);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keeps the highest cpuinfo_max_freq across the cores. The first file that cannot be read
        // or parsed ends the scan, keeping the maximum found so far.
        for (int i = 0; i < phoneInfo.getCpuCount(); i++) {
            try {
                FileReader fr = new FileReader(String.format("/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_max_freq", i));
                BufferedReader reader = new BufferedReader(fr, 8192);
                String line = reader.readLine();
                reader.close();

                // cpufreq reports kHz, so integer division by 1000 gives MHz; for example, 2265600
                // becomes 2265.
                int freq = Integer.parseInt(line) / 1000;
                if(phoneInfo.getCpuFreq() < freq)
                    phoneInfo.setCpuFreq(freq);
            } catch (Exception e) {
                break;
            }
        }

        phoneInfo.setManufacture(Build.MANUFACTURER);
        phoneInfo.setModel(Build.MODEL);
        phoneInfo.setBrand(Build.BRAND);

        Utils.debug("PhoneCPU:"+phoneInfo.toString());
        return phoneInfo;
    }

    /**
     * Hardware names mapped to fixed levels. The list is scanned in insertion order and the first
     * match wins, so the level 4 entries are tried before 3, 2 and 1.
     */
    static List<CPUConfig> cpuConfigs = new ArrayList<>();
    //4,3,2,1
    static {
        cpuConfigs.add(new CPUConfig(new String[]{"Qualcomm", "8974"}, 4));
        cpuConfigs.add(new CPUConfig(new String[]{"universa15422"}, 4));
        cpuConfigs.add(new CPUConfig(new String[]{"universa15420"}, 4));
        cpuConfigs.add(new CPUConfig(new String[]{"M76"}, 4));
        cpuConfigs.add(new CPUConfig(new String[]{"Kirin930"}, 4));
        cpuConfigs.add(new CPUConfig(new String[]{"MT6595"}, 4));
        cpuConfigs.add(new CPUConfig(new String[]{"Qualcomm", "APQ8084"}, 4));

        cpuConfigs.add(new CPUConfig(new String[]{"pisces"}, 3));
        cpuConfigs.add(new CPUConfig(new String[]{"Qualcomm", "8939"}, 3));
        cpuConfigs.add(new CPUConfig(new String[]{"Kirin920"}, 3));
        cpuConfigs.add(new CPUConfig(new String[]{"Kirin925"}, 3));
        cpuConfigs.add(new CPUConfig(new String[]{"APQ8064"}, 3));

        cpuConfigs.add(new CPUConfig(new String[]{"Qualcomm", "8226"}, 2));

        cpuConfigs.add(new CPUConfig(new String[]{"sc8825"}, 1));
    }

    @Override
    public int getLocalCpuCapacity() {
        PhoneInfo phoneInfo = getPhoneInfo();
        //Check special
        if ( phoneInfo.getCpuHardware() != null) {
            for (CPUConfig cpuConfig : cpuConfigs) {
                if (cpuConfig.is(phoneInfo.getCpuHardware())) {
                    Utils.debugFormat("CPU found:%s,level:%d", phoneInfo.getCpuHardware(), cpuConfig.getCpuLevel());
                    return cpuConfig.getCpuLevel();
                }
            }
        }
        // Fallback example: 8 cores at 1800 MHz reach the last branch, are not above 2000 but are
        // at least 1500, and so give 3; 2 cores at 1000 MHz give 1.
        Utils.debugFormat("CPU not found:%s", phoneInfo.getCpuHardware());
        //Normal Check by Core/Speed
        if (phoneInfo.getCpuCount() == 1) { //Slow
            if (phoneInfo.getCpuFreq() >= 1200) {
                return 1;
            }
            return 0;
        } else if (phoneInfo.getCpuCount() <= 2) { //Core < 3
            if (phoneInfo.getCpuFreq() >= 1200) {
                return 2;
            }
            return 1;
        } else { //Core 3 or 4 or more
            if (phoneInfo.getCpuFreq() > 2000) {
                return 4;
            }
            if (phoneInfo.getCpuFreq() >= 1500) {
                return 3;
            }

            if (phoneInfo.getCpuFreq() >= 1200) {
                return 2;
            }
            return 1;
        }
    }

}
