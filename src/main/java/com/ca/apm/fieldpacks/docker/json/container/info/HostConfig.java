/*
 * Maps one JSON object onto a Jackson bean: each declared key reads and writes through its
 * annotated field and getter/setter pair, and any other key goes to the any-setter and is kept in
 * a map. On output NON_NULL omits null fields, declared keys follow the order list, and the map's
 * entries are flattened back in as top-level keys, so unknown keys survive a round trip. Keys
 * typed Object take whatever structure the JSON holds, while the five list fields start empty
 * rather than null. Each method only reads or replaces one field or adds one map entry, so no call
 * order is required.
 */
package com.ca.apm.fieldpacks.docker.json.container.info;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NON_NULL drops only fields holding null, so empty lists still print; the order list fixes the
 * output sequence of the declared keys and has no effect when reading.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "Binds",
        "ContainerIDFile",
        "LogConfig",
        "NetworkMode",
        "PortBindings",
        "RestartPolicy",
        "AutoRemove",
        "VolumeDriver",
        "VolumesFrom",
        "CapAdd",
        "CapDrop",
        "Dns",
        "DnsOptions",
        "DnsSearch",
        "ExtraHosts",
        "GroupAdd",
        "IpcMode",
        "Cgroup",
        "Links",
        "OomScoreAdj",
        "PidMode",
        "Privileged",
        "PublishAllPorts",
        "ReadonlyRootfs",
        "SecurityOpt",
        "UTSMode",
        "UsernsMode",
        "ShmSize",
        "Runtime",
        "ConsoleSize",
        "Isolation",
        "CpuShares",
        "Memory",
        "CgroupParent",
        "BlkioWeight",
        "BlkioWeightDevice",
        "BlkioDeviceReadBps",
        "BlkioDeviceWriteBps",
        "BlkioDeviceReadIOps",
        "BlkioDeviceWriteIOps",
        "CpuPeriod",
        "CpuQuota",
        "CpusetCpus",
        "CpusetMems",
        "Devices",
        "DiskQuota",
        "KernelMemory",
        "MemoryReservation",
        "MemorySwap",
        "MemorySwappiness",
        "OomKillDisable",
        "PidsLimit",
        "Ulimits",
        "CpuCount",
        "CpuPercent",
        "IOMaximumIOps",
        "IOMaximumBandwidth"
})
public class HostConfig {

    // Declared as Object, so Jackson's untyped binding picks the Java type from the JSON: an array
    // such as ["/a:/b"] becomes a List holding one String, an object becomes a Map, and null
    // leaves the field null and omits the key on output.
    @JsonProperty("Binds")
    private Object binds;
    @JsonProperty("ContainerIDFile")
    private String containerIDFile;
    // A nested JSON object here is deserialized into a LogConfig instance; JSON null or an absent
    // key leaves this reference null, so callers must check before using it.
    @JsonProperty("LogConfig")
    private LogConfig logConfig;
    @JsonProperty("NetworkMode")
    private String networkMode;
    // Same rule as LogConfig: a missing or null PortBindings value leaves the field null and drops
    // the key from output.
    @JsonProperty("PortBindings")
    private PortBindings portBindings;
    @JsonProperty("RestartPolicy")
    private RestartPolicy restartPolicy;
    // Boolean wrapper rather than boolean, so an absent key stays null and is left out on output
    // instead of being written as false.
    @JsonProperty("AutoRemove")
    private Boolean autoRemove;
    @JsonProperty("VolumeDriver")
    private String volumeDriver;
    @JsonProperty("VolumesFrom")
    private Object volumesFrom;
    // CapAdd, CapDrop and the other Object-typed keys follow the same untyped binding as Binds;
    // readers must test for List, Map or a scalar before casting, since the Java type follows the
    // JSON shape.
    @JsonProperty("CapAdd")
    private Object capAdd;
    @JsonProperty("CapDrop")
    private Object capDrop;
    // Starts as an empty ArrayList, as do DnsOptions, DnsSearch, ConsoleSize and Devices; a
    // HostConfig made with new and never filled therefore serializes to exactly these five keys,
    // each as [], despite NON_NULL. A JSON "Dns": null goes through the setter, stores null, and
    // the key is then omitted.
    @JsonProperty("Dns")
    private List<Object> dns = new ArrayList<Object>();
    @JsonProperty("DnsOptions")
    private List<Object> dnsOptions = new ArrayList<Object>();
    @JsonProperty("DnsSearch")
    private List<Object> dnsSearch = new ArrayList<Object>();
    @JsonProperty("ExtraHosts")
    private Object extraHosts;
    @JsonProperty("GroupAdd")
    private Object groupAdd;
    @JsonProperty("IpcMode")
    private String ipcMode;
    @JsonProperty("Cgroup")
    private String cgroup;
    @JsonProperty("Links")
    private Object links;
    // Integer range applies: a JSON number above 2147483647 makes Jackson fail the read rather
    // than store a wrapped value.
    @JsonProperty("OomScoreAdj")
    private Integer oomScoreAdj;
    @JsonProperty("PidMode")
    private String pidMode;
    @JsonProperty("Privileged")
    private Boolean privileged;
    @JsonProperty("PublishAllPorts")
    private Boolean publishAllPorts;
    @JsonProperty("ReadonlyRootfs")
    private Boolean readonlyRootfs;
    @JsonProperty("SecurityOpt")
    private Object securityOpt;
    // The field starts with a lowercase u, but the key comes from the annotation, so it reads and
    // writes as "UTSMode"; without the annotations Jackson would derive a different name from
    // getUTSMode.
    @JsonProperty("UTSMode")
    private String uTSMode;
    @JsonProperty("UsernsMode")
    private String usernsMode;
    // Integer, unlike Memory: a value such as 4294967296 exceeds 2147483647 and fails to
    // deserialize here, while the same number fits the Long fields.
    @JsonProperty("ShmSize")
    private Integer shmSize;
    @JsonProperty("Runtime")
    private String runtime;
    // Each element is read as an Integer, so [24, 80] gives a two-element list; the empty default
    // means the key prints as [] when never set.
    @JsonProperty("ConsoleSize")
    private List<Integer> consoleSize = new ArrayList<Integer>();
    @JsonProperty("Isolation")
    private String isolation;
    @JsonProperty("CpuShares")
    private Integer cpuShares;
    // Long holds values past Integer.MAX_VALUE, so 4294967296 reads intact; a missing key still
    // leaves null, and unboxing that into a long throws NullPointerException.
    @JsonProperty("Memory")
    private Long memory;
    @JsonProperty("CgroupParent")
    private String cgroupParent;
    @JsonProperty("BlkioWeight")
    private Integer blkioWeight;
    // This and the four Blkio device keys after it are untyped like Binds: each keeps the List,
    // Map or scalar the JSON supplied and writes it back with the same structure.
    @JsonProperty("BlkioWeightDevice")
    private Object blkioWeightDevice;
    @JsonProperty("BlkioDeviceReadBps")
    private Object blkioDeviceReadBps;
    @JsonProperty("BlkioDeviceWriteBps")
    private Object blkioDeviceWriteBps;
    @JsonProperty("BlkioDeviceReadIOps")
    private Object blkioDeviceReadIOps;
    @JsonProperty("BlkioDeviceWriteIOps")
    private Object blkioDeviceWriteIOps;
    // Null and 0 differ here and in the other Integer fields: null omits the key on output, while
    // 0 is written as 0.
    @JsonProperty("CpuPeriod")
    private Integer cpuPeriod;
    @JsonProperty("CpuQuota")
    private Integer cpuQuota;
    // Kept as the raw string; nothing in this class parses or checks its contents.
    @JsonProperty("CpusetCpus")
    private String cpusetCpus;
    @JsonProperty("CpusetMems")
    private String cpusetMems;
    // Elements are untyped, so each JSON object inside the array becomes a Map and the list may
    // mix shapes.
    @JsonProperty("Devices")
    private List<Object> devices = new ArrayList<Object>();
    @JsonProperty("DiskQuota")
    private Integer diskQuota;
    @JsonProperty("KernelMemory")
    private Long kernelMemory;
    @JsonProperty("MemoryReservation")
    private Long memoryReservation;
    // Long like Memory, as is MemorySwappiness; no setter checks sign or range, so a negative JSON
    // number is stored as given.
    @JsonProperty("MemorySwap")
    private Long memorySwap;
    @JsonProperty("MemorySwappiness")
    private Long memorySwappiness;
    @JsonProperty("OomKillDisable")
    private Boolean oomKillDisable;
    @JsonProperty("PidsLimit")
    private Integer pidsLimit;
    // Untyped like Binds; whatever array or object arrives is stored as a List or Map.
    @JsonProperty("Ulimits")
    private Object ulimits;
    @JsonProperty("CpuCount")
    private Integer cpuCount;
    @JsonProperty("CpuPercent")
    private Integer cpuPercent;
    @JsonProperty("IOMaximumIOps")
    private Integer iOMaximumIOps;
    @JsonProperty("IOMaximumBandwidth")
    private Integer iOMaximumBandwidth;
    // Collects every key not declared above; JsonIgnore keeps the map itself from appearing as an
    // "additionalProperties" key, and the any-getter flattens its entries into the object instead.
    // Starts empty, so it adds nothing to output until an undeclared key is read or set.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("Binds")
    public Object getBinds() {
        return binds;
    }

    // Stores the reference as given, with no copy or type check, so any Object a caller passes is
    // serialized by whatever Jackson does for its runtime type.
    @JsonProperty("Binds")
    public void setBinds(Object binds) {
        this.binds = binds;
    }

    @JsonProperty("ContainerIDFile")
    public String getContainerIDFile() {
        return containerIDFile;
    }

    @JsonProperty("ContainerIDFile")
    public void setContainerIDFile(String containerIDFile) {
        this.containerIDFile = containerIDFile;
    }

    @JsonProperty("LogConfig")
    public LogConfig getLogConfig() {
        return logConfig;
    }

    @JsonProperty("LogConfig")
    public void setLogConfig(LogConfig logConfig) {
        this.logConfig = logConfig;
    }

    @JsonProperty("NetworkMode")
    public String getNetworkMode() {
        return networkMode;
    }

    @JsonProperty("NetworkMode")
    public void setNetworkMode(String networkMode) {
        this.networkMode = networkMode;
    }

    @JsonProperty("PortBindings")
    public PortBindings getPortBindings() {
        return portBindings;
    }

    @JsonProperty("PortBindings")
    public void setPortBindings(PortBindings portBindings) {
        this.portBindings = portBindings;
    }

    @JsonProperty("RestartPolicy")
    public RestartPolicy getRestartPolicy() {
        return restartPolicy;
    }

    @JsonProperty("RestartPolicy")
    public void setRestartPolicy(RestartPolicy restartPolicy) {
        this.restartPolicy = restartPolicy;
    }

    @JsonProperty("AutoRemove")
    public Boolean getAutoRemove() {
        return autoRemove;
    }

    @JsonProperty("AutoRemove")
    public void setAutoRemove(Boolean autoRemove) {
        this.autoRemove = autoRemove;
    }

    @JsonProperty("VolumeDriver")
    public String getVolumeDriver() {
        return volumeDriver;
    }

    @JsonProperty("VolumeDriver")
    public void setVolumeDriver(String volumeDriver) {
        this.volumeDriver = volumeDriver;
    }

    @JsonProperty("VolumesFrom")
    public Object getVolumesFrom() {
        return volumesFrom;
    }

    @JsonProperty("VolumesFrom")
    public void setVolumesFrom(Object volumesFrom) {
        this.volumesFrom = volumesFrom;
    }

    @JsonProperty("CapAdd")
    public Object getCapAdd() {
        return capAdd;
    }

    @JsonProperty("CapAdd")
    public void setCapAdd(Object capAdd) {
        this.capAdd = capAdd;
    }

    @JsonProperty("CapDrop")
    public Object getCapDrop() {
        return capDrop;
    }

    @JsonProperty("CapDrop")
    public void setCapDrop(Object capDrop) {
        this.capDrop = capDrop;
    }

    // Returns the list held by this object, so adding to it changes what this instance serializes.
    @JsonProperty("Dns")
    public List<Object> getDns() {
        return dns;
    }

    // Replaces the list reference; passing null removes the key from output, unlike passing an
    // empty list, which prints as [].
    @JsonProperty("Dns")
    public void setDns(List<Object> dns) {
        this.dns = dns;
    }

    @JsonProperty("DnsOptions")
    public List<Object> getDnsOptions() {
        return dnsOptions;
    }

    @JsonProperty("DnsOptions")
    public void setDnsOptions(List<Object> dnsOptions) {
        this.dnsOptions = dnsOptions;
    }

    @JsonProperty("DnsSearch")
    public List<Object> getDnsSearch() {
        return dnsSearch;
    }

    @JsonProperty("DnsSearch")
    public void setDnsSearch(List<Object> dnsSearch) {
        this.dnsSearch = dnsSearch;
    }

    @JsonProperty("ExtraHosts")
    public Object getExtraHosts() {
        return extraHosts;
    }

    @JsonProperty("ExtraHosts")
    public void setExtraHosts(Object extraHosts) {
        this.extraHosts = extraHosts;
    }

    @JsonProperty("GroupAdd")
    public Object getGroupAdd() {
        return groupAdd;
    }

    @JsonProperty("GroupAdd")
    public void setGroupAdd(Object groupAdd) {
        this.groupAdd = groupAdd;
    }

    @JsonProperty("IpcMode")
    public String getIpcMode() {
        return ipcMode;
    }

    @JsonProperty("IpcMode")
    public void setIpcMode(String ipcMode) {
        this.ipcMode = ipcMode;
    }

    @JsonProperty("Cgroup")
    public String getCgroup() {
        return cgroup;
    }

    @JsonProperty("Cgroup")
    public void setCgroup(String cgroup) {
        this.cgroup = cgroup;
    }

    @JsonProperty("Links")
    public Object getLinks() {
        return links;
    }

    @JsonProperty("Links")
    public void setLinks(Object links) {
        this.links = links;
    }

    @JsonProperty("OomScoreAdj")
    public Integer getOomScoreAdj() {
        return oomScoreAdj;
    }

    @JsonProperty("OomScoreAdj")
    public void setOomScoreAdj(Integer oomScoreAdj) {
        this.oomScoreAdj = oomScoreAdj;
    }

    @JsonProperty("PidMode")
    public String getPidMode() {
        return pidMode;
    }

    @JsonProperty("PidMode")
    public void setPidMode(String pidMode) {
        this.pidMode = pidMode;
    }

    @JsonProperty("Privileged")
    public Boolean getPrivileged() {
        return privileged;
    }

    @JsonProperty("Privileged")
    public void setPrivileged(Boolean privileged) {
        // Accepts null, which removes the key from output; Boolean.FALSE is kept and written as
        // false.
        this.privileged = privileged;
    }

    @JsonProperty("PublishAllPorts")
    public Boolean getPublishAllPorts() {
        return publishAllPorts;
    }

    @JsonProperty("PublishAllPorts")
    public void setPublishAllPorts(Boolean publishAllPorts) {
        this.publishAllPorts = publishAllPorts;
    }

    @JsonProperty("ReadonlyRootfs")
    public Boolean getReadonlyRootfs() {
        return readonlyRootfs;
    }

    @JsonProperty("ReadonlyRootfs")
    public void setReadonlyRootfs(Boolean readonlyRootfs) {
        this.readonlyRootfs = readonlyRootfs;
    }

    @JsonProperty("SecurityOpt")
    public Object getSecurityOpt() {
        return securityOpt;
    }

    @JsonProperty("SecurityOpt")
    public void setSecurityOpt(Object securityOpt) {
        this.securityOpt = securityOpt;
    }

    // Getter and setter carry the same annotation string as the field; if one were changed,
    // reading and writing would use different keys.
    @JsonProperty("UTSMode")
    public String getUTSMode() {
        return uTSMode;
    }

    @JsonProperty("UTSMode")
    public void setUTSMode(String uTSMode) {
        this.uTSMode = uTSMode;
    }

    @JsonProperty("UsernsMode")
    public String getUsernsMode() {
        return usernsMode;
    }

    @JsonProperty("UsernsMode")
    public void setUsernsMode(String usernsMode) {
        this.usernsMode = usernsMode;
    }

    @JsonProperty("ShmSize")
    public Integer getShmSize() {
        return shmSize;
    }

    @JsonProperty("ShmSize")
    public void setShmSize(Integer shmSize) {
        this.shmSize = shmSize;
    }

    @JsonProperty("Runtime")
    public String getRuntime() {
        return runtime;
    }

    @JsonProperty("Runtime")
    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    @JsonProperty("ConsoleSize")
    public List<Integer> getConsoleSize() {
        return consoleSize;
    }

    // Null here drops ConsoleSize from output, whereas the default empty list prints [].
    @JsonProperty("ConsoleSize")
    public void setConsoleSize(List<Integer> consoleSize) {
        this.consoleSize = consoleSize;
    }

    @JsonProperty("Isolation")
    public String getIsolation() {
        return isolation;
    }

    @JsonProperty("Isolation")
    public void setIsolation(String isolation) {
        this.isolation = isolation;
    }

    @JsonProperty("CpuShares")
    public Integer getCpuShares() {
        return cpuShares;
    }

    @JsonProperty("CpuShares")
    public void setCpuShares(Integer cpuShares) {
        this.cpuShares = cpuShares;
    }

    // Returns the boxed value; callers unboxing it must handle null when the key was absent.
    @JsonProperty("Memory")
    public Long getMemory() {
        return memory;
    }

    @JsonProperty("Memory")
    public void setMemory(Long memory) {
        this.memory = memory;
    }

    @JsonProperty("CgroupParent")
    public String getCgroupParent() {
        return cgroupParent;
    }

    @JsonProperty("CgroupParent")
    public void setCgroupParent(String cgroupParent) {
        this.cgroupParent = cgroupParent;
    }

    @JsonProperty("BlkioWeight")
    public Integer getBlkioWeight() {
        return blkioWeight;
    }

    @JsonProperty("BlkioWeight")
    public void setBlkioWeight(Integer blkioWeight) {
        this.blkioWeight = blkioWeight;
    }

    @JsonProperty("BlkioWeightDevice")
    public Object getBlkioWeightDevice() {
        return blkioWeightDevice;
    }

    @JsonProperty("BlkioWeightDevice")
    public void setBlkioWeightDevice(Object blkioWeightDevice) {
        this.blkioWeightDevice = blkioWeightDevice;
    }

    @JsonProperty("BlkioDeviceReadBps")
    public Object getBlkioDeviceReadBps() {
        return blkioDeviceReadBps;
    }

    @JsonProperty("BlkioDeviceReadBps")
    public void setBlkioDeviceReadBps(Object blkioDeviceReadBps) {
        this.blkioDeviceReadBps = blkioDeviceReadBps;
    }

    @JsonProperty("BlkioDeviceWriteBps")
    public Object getBlkioDeviceWriteBps() {
        return blkioDeviceWriteBps;
    }

    @JsonProperty("BlkioDeviceWriteBps")
    public void setBlkioDeviceWriteBps(Object blkioDeviceWriteBps) {
        this.blkioDeviceWriteBps = blkioDeviceWriteBps;
    }

    @JsonProperty("BlkioDeviceReadIOps")
    public Object getBlkioDeviceReadIOps() {
        return blkioDeviceReadIOps;
    }

    @JsonProperty("BlkioDeviceReadIOps")
    public void setBlkioDeviceReadIOps(Object blkioDeviceReadIOps) {
        this.blkioDeviceReadIOps = blkioDeviceReadIOps;
    }

    @JsonProperty("BlkioDeviceWriteIOps")
    public Object getBlkioDeviceWriteIOps() {
        return blkioDeviceWriteIOps;
    }

    @JsonProperty("BlkioDeviceWriteIOps")
    public void setBlkioDeviceWriteIOps(Object blkioDeviceWriteIOps) {
        this.blkioDeviceWriteIOps = blkioDeviceWriteIOps;
    }

    @JsonProperty("CpuPeriod")
    public Integer getCpuPeriod() {
        return cpuPeriod;
    }

    @JsonProperty("CpuPeriod")
    public void setCpuPeriod(Integer cpuPeriod) {
        this.cpuPeriod = cpuPeriod;
    }

    @JsonProperty("CpuQuota")
    public Integer getCpuQuota() {
        return cpuQuota;
    }

    // No check ties this to CpuPeriod; the two are stored independently and may be set in any
    // order.
    @JsonProperty("CpuQuota")
    public void setCpuQuota(Integer cpuQuota) {
        this.cpuQuota = cpuQuota;
    }

    @JsonProperty("CpusetCpus")
    public String getCpusetCpus() {
        return cpusetCpus;
    }

    @JsonProperty("CpusetCpus")
    public void setCpusetCpus(String cpusetCpus) {
        this.cpusetCpus = cpusetCpus;
    }

    @JsonProperty("CpusetMems")
    public String getCpusetMems() {
        return cpusetMems;
    }

    @JsonProperty("CpusetMems")
    public void setCpusetMems(String cpusetMems) {
        this.cpusetMems = cpusetMems;
    }

    @JsonProperty("Devices")
    public List<Object> getDevices() {
        return devices;
    }

    @JsonProperty("Devices")
    public void setDevices(List<Object> devices) {
        // Stores the caller's list itself; later changes the caller makes to it show up in this
        // object's output.
        this.devices = devices;
    }

    @JsonProperty("DiskQuota")
    public Integer getDiskQuota() {
        return diskQuota;
    }

    @JsonProperty("DiskQuota")
    public void setDiskQuota(Integer diskQuota) {
        this.diskQuota = diskQuota;
    }

    @JsonProperty("KernelMemory")
    public Long getKernelMemory() {
        return kernelMemory;
    }

    @JsonProperty("KernelMemory")
    public void setKernelMemory(Long kernelMemory) {
        this.kernelMemory = kernelMemory;
    }

    @JsonProperty("MemoryReservation")
    public Long getMemoryReservation() {
        return memoryReservation;
    }

    @JsonProperty("MemoryReservation")
    public void setMemoryReservation(Long memoryReservation) {
        this.memoryReservation = memoryReservation;
    }

    @JsonProperty("MemorySwap")
    public Long getMemorySwap() {
        return memorySwap;
    }

    @JsonProperty("MemorySwap")
    public void setMemorySwap(Long memorySwap) {
        this.memorySwap = memorySwap;
    }

    @JsonProperty("MemorySwappiness")
    public Long getMemorySwappiness() {
        return memorySwappiness;
    }

    @JsonProperty("MemorySwappiness")
    public void setMemorySwappiness(Long memorySwappiness) {
        this.memorySwappiness = memorySwappiness;
    }

    @JsonProperty("OomKillDisable")
    public Boolean getOomKillDisable() {
        return oomKillDisable;
    }

    @JsonProperty("OomKillDisable")
    public void setOomKillDisable(Boolean oomKillDisable) {
        this.oomKillDisable = oomKillDisable;
    }

    @JsonProperty("PidsLimit")
    public Integer getPidsLimit() {
        return pidsLimit;
    }

    @JsonProperty("PidsLimit")
    public void setPidsLimit(Integer pidsLimit) {
        this.pidsLimit = pidsLimit;
    }

    @JsonProperty("Ulimits")
    public Object getUlimits() {
        return ulimits;
    }

    @JsonProperty("Ulimits")
    public void setUlimits(Object ulimits) {
        this.ulimits = ulimits;
    }

    @JsonProperty("CpuCount")
    public Integer getCpuCount() {
        return cpuCount;
    }

    @JsonProperty("CpuCount")
    public void setCpuCount(Integer cpuCount) {
        this.cpuCount = cpuCount;
    }

    @JsonProperty("CpuPercent")
    public Integer getCpuPercent() {
        return cpuPercent;
    }

    @JsonProperty("CpuPercent")
    public void setCpuPercent(Integer cpuPercent) {
        this.cpuPercent = cpuPercent;
    }

    @JsonProperty("IOMaximumIOps")
    public Integer getIOMaximumIOps() {
        return iOMaximumIOps;
    }

    @JsonProperty("IOMaximumIOps")
    public void setIOMaximumIOps(Integer iOMaximumIOps) {
        this.iOMaximumIOps = iOMaximumIOps;
    }

    @JsonProperty("IOMaximumBandwidth")
    public Integer getIOMaximumBandwidth() {
        return iOMaximumBandwidth;
    }

    @JsonProperty("IOMaximumBandwidth")
    public void setIOMaximumBandwidth(Integer iOMaximumBandwidth) {
        // Last declared property in the order list, so on output it is written just before any
        // undeclared keys from the map.
        this.iOMaximumBandwidth = iOMaximumBandwidth;
    }

    // Returns the live map; Jackson writes each entry as a top-level key after the declared ones,
    // in HashMap iteration order, so extra keys need not come out in their input order.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this once per undeclared key while reading; a repeated key overwrites the
    // earlier value. Callers can also use it to add keys that will be written out.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
