package me.torrenor.mobilecg.handler;

/**
 * Matches a CPU description against keywords and carries the level to use when it matches.
 */
public class CPUConfig {
    private String[] keywords = new String[0];
    private int cpuLevel;

    public CPUConfig(String[] keywords, int cpuLevel) {
        this.keywords = keywords;
        this.cpuLevel = cpuLevel;
    }

    /**
     * Every keyword must appear, ignoring case; "Snapdragon 888" matches {"snapdragon","888"}, and
     * an empty array matches anything.
     */
    public boolean is(String cpuInfo) {
        cpuInfo = cpuInfo.toLowerCase();
        for (String keyword : keywords) {
            if (!cpuInfo.contains(keyword.toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    public int getCpuLevel() {
        return cpuLevel;
    }
}
