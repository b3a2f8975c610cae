/*
 * A mutable holder filled through setters. Manufacture, model and brand can be set but are read
 * only by toString, while the CPU fields also have getters.
 */
package me.torrenor.mobilecg.model;

/**
 * The device's make and processor, as PhoneHandler reads them to rate the CPU.
 */
public class PhoneInfo {
    private String manufacture;
    private String model;
    private String brand;
    private String cpuHardware;
    /**
     * Holds 0 until setCpuCount is called, as do cpuFreq and the other int fields.
     */
    private int cpuCount;
    /**
     * Highest core frequency in MHz.
     */
    private int cpuFreq;

    public void setManufacture(String manufacture) {
        this.manufacture = manufacture;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getCpuHardware() {
        return cpuHardware;
    }

    public void setCpuHardware(String cpuHardware) {
        this.cpuHardware = cpuHardware;
    }

    public int getCpuCount() {
        return cpuCount;
    }

    public void setCpuCount(int cpuCount) {
        this.cpuCount = cpuCount;
    }

    public int getCpuFreq() {
        return cpuFreq;
    }

    public void setCpuFreq(int cpuFreq) {
        this.cpuFreq = cpuFreq;
    }

    /**
     * Lists every field, including those without getters, so this text is the only place the make
     * fields can be seen. A field that was never set shows as 'null' or 0.
     */
    @Override
    public String toString() {
        return "PhoneInfo{" +
                "manufacture='" + manufacture + '\'' +
                ", model='" + model + '\'' +
                ", brand='" + brand + '\'' +
                ", cpuHardware='" + cpuHardware + '\'' +
                ", cpuCount=" + cpuCount +
                ", cpuFreq=" + cpuFreq +
                '}';
    }
}
