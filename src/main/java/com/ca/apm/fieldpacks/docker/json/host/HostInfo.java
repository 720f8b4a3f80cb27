/*
 * Models the host report read from JSON and turns its status rows into a flat key/value map plus a
 * list of per-node entries. Jackson fills the annotated fields from a JSON object, and keys with
 * no matching field go into additionalProperties. populateMetricData parses a raw JSON string into
 * myhostInfo, then reads status rows from a second HostInfo. It either copies its DriverStatus
 * pairs into that map, or walks SystemStatus, where rows after a "Nodes" row become NodeInfo
 * objects collected in nodeList. getDockerInfo and getNodeList return data only after
 * populateMetricData has run; each call starts a new nodeList and, once the JSON parses, a new
 * map.
 */
package com.ca.apm.fieldpacks.docker.json.host;

import com.ca.apm.fieldpacks.docker.DockerInfo;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * NON_NULL drops null fields when this object is written back to JSON, and the order list fixes
 * the order the named fields are written in; neither changes how JSON is read.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
		"ID",
		"Containers",
		"ContainersRunning",
		"ContainersPaused",
		"ContainersStopped",
		"Images",
		"Driver",
		"DriverStatus",
		"SystemStatus",
		"Plugins",
		"MemoryLimit",
		"SwapLimit",
		"KernelMemory",
		"CpuCfsPeriod",
		"CpuCfsQuota",
		"CPUShares",
		"CPUSet",
		"IPv4Forwarding",
		"BridgeNfIptables",
		"BridgeNfIp6tables",
		"Debug",
		"NFd",
		"OomKillDisable",
		"NGoroutines",
		"SystemTime",
		"ExecutionDriver",
		"LoggingDriver",
		"CgroupDriver",
		"NEventsListener",
		"KernelVersion",
		"OperatingSystem",
		"OSType",
		"Architecture",
		"IndexServerAddress",
		"RegistryConfig",
		"NCPU",
		"MemTotal",
		"DockerRootDir",
		"HttpProxy",
		"HttpsProxy",
		"NoProxy",
		"Name",
		"Labels",
		"ExperimentalBuild",
		"ServerVersion",
		"ClusterStore",
		"ClusterAdvertise", "SecurityOptions" })
public class HostInfo implements DockerInfo {

	// Each field binds the top-level key with exactly this name; a key missing from the JSON
	// leaves its boxed field null.
	@JsonProperty("ID")
	private String ID;
	@JsonProperty("Containers")
	private Integer Containers;
	@JsonProperty("ContainersRunning")
	private Integer ContainersRunning;
	@JsonProperty("ContainersPaused")
	private Integer ContainersPaused;
	@JsonProperty("ContainersStopped")
	private Integer ContainersStopped;
	@JsonProperty("Images")
	private Integer Images;
	@JsonProperty("Driver")
	private String Driver;
	// Each inner list is one row, which populateMetricData reads as a key at index 0 and a value
	// at index 1.
	@JsonProperty("DriverStatus")
	private CopyOnWriteArrayList<CopyOnWriteArrayList<String>> DriverStatus = new CopyOnWriteArrayList<CopyOnWriteArrayList<String>>();
	// Starts empty, so populateMetricData treats an empty list like null and takes its
	// DriverStatus branch.
	@JsonProperty("SystemStatus")
	private CopyOnWriteArrayList<CopyOnWriteArrayList<String>> SystemStatus = new CopyOnWriteArrayList<CopyOnWriteArrayList<String>>();
	@JsonProperty("Plugins")
	private Plugins Plugins;
	@JsonProperty("MemoryLimit")
	private Boolean MemoryLimit;
	@JsonProperty("SwapLimit")
	private Boolean SwapLimit;
	@JsonProperty("KernelMemory")
	private Boolean KernelMemory;
	@JsonProperty("CpuCfsPeriod")
	private Boolean CpuCfsPeriod;
	@JsonProperty("CpuCfsQuota")
	private Boolean CpuCfsQuota;
	@JsonProperty("CPUShares")
	private Boolean CPUShares;
	@JsonProperty("CPUSet")
	private Boolean CPUSet;
	@JsonProperty("IPv4Forwarding")
	private Boolean IPv4Forwarding;
	@JsonProperty("BridgeNfIptables")
	private Boolean BridgeNfIptables;
	@JsonProperty("BridgeNfIp6tables")
	private Boolean BridgeNfIp6tables;
	@JsonProperty("Debug")
	private Boolean Debug;
	@JsonProperty("NFd")
	private Integer NFd;
	@JsonProperty("OomKillDisable")
	private Boolean OomKillDisable;
	@JsonProperty("NGoroutines")
	private Integer NGoroutines;
	@JsonProperty("SystemTime")
	private String SystemTime;
	@JsonProperty("ExecutionDriver")
	private String ExecutionDriver;
	@JsonProperty("LoggingDriver")
	private String LoggingDriver;
	@JsonProperty("CgroupDriver")
	private String CgroupDriver;
	@JsonProperty("NEventsListener")
	private Integer NEventsListener;
	@JsonProperty("KernelVersion")
	private String KernelVersion;
	@JsonProperty("OperatingSystem")
	private String OperatingSystem;
	@JsonProperty("OSType")
	private String OSType;
	@JsonProperty("Architecture")
	private String Architecture;
	@JsonProperty("IndexServerAddress")
	private String IndexServerAddress;
	// Typed Object, so Jackson keeps whatever JSON shape arrives here (a map, list, string or
	// number) without checking it; Labels and SecurityOptions below work the same way.
	@JsonProperty("RegistryConfig")
	private Object RegistryConfig;
	@JsonProperty("NCPU")
	private Integer NCPU;
	// Long rather than Integer, so values above Integer.MAX_VALUE (2147483647) still bind instead
	// of failing.
	@JsonProperty("MemTotal")
	private Long MemTotal;
	@JsonProperty("DockerRootDir")
	private String DockerRootDir;
	@JsonProperty("HttpProxy")
	private String HttpProxy;
	@JsonProperty("HttpsProxy")
	private String HttpsProxy;
	@JsonProperty("NoProxy")
	private String NoProxy;
	@JsonProperty("Name")
	private String Name;
	@JsonProperty("Labels")
	private Object Labels;
	@JsonProperty("ExperimentalBuild")
	private Boolean ExperimentalBuild;
	@JsonProperty("ServerVersion")
	private String ServerVersion;
	@JsonProperty("ClusterStore")
	private String ClusterStore;
	@JsonProperty("ClusterAdvertise")
	private String ClusterAdvertise;
	@JsonProperty("SecurityOptions")
	private Object SecurityOptions;
	// Receives every JSON key that has no named field, through setAdditionalProperty; a key seen
	// twice keeps its last value.
	@JsonIgnore
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();
	private HashMap<String, Comparable<?>> hostInfo;
	// volatile so a thread calling getDockerInfo sees the map reference most recently assigned by
	// populateMetricData. The synchronizedMap wrapper makes single get and put calls synchronized,
	// but a caller iterating it must still lock on the map.
	private volatile Map<String, Comparable<?>> myhostInfo;
	// Nodes found after the "Nodes" row of SystemStatus, in row order; null until
	// populateMetricData first runs.
	private CopyOnWriteArrayList<NodeInfo> nodeList;

	@JsonProperty("ID")
	public String getID() {
		return ID;
	}

	// Jackson fills fields through these annotated setters while reading, and each setter stores
	// its argument as given, null included.
	@JsonProperty("ID")
	public void setID(String ID) {
		this.ID = ID;
	}

	@JsonProperty("Containers")
	public Integer getContainers() {
		return Containers;
	}

	@JsonProperty("Containers")
	public void setContainers(Integer Containers) {
		this.Containers = Containers;
	}

	@JsonProperty("ContainersRunning")
	public Integer getContainersRunning() {
		return ContainersRunning;
	}

	@JsonProperty("ContainersRunning")
	public void setContainersRunning(Integer ContainersRunning) {
		this.ContainersRunning = ContainersRunning;
	}

	@JsonProperty("ContainersPaused")
	public Integer getContainersPaused() {
		return ContainersPaused;
	}

	@JsonProperty("ContainersPaused")
	public void setContainersPaused(Integer ContainersPaused) {
		this.ContainersPaused = ContainersPaused;
	}

	@JsonProperty("ContainersStopped")
	public Integer getContainersStopped() {
		return ContainersStopped;
	}

	@JsonProperty("ContainersStopped")
	public void setContainersStopped(Integer ContainersStopped) {
		this.ContainersStopped = ContainersStopped;
	}

	@JsonProperty("Images")
	public Integer getImages() {
		return Images;
	}

	@JsonProperty("Images")
	public void setImages(Integer Images) {
		this.Images = Images;
	}

	@JsonProperty("Driver")
	public String getDriver() {
		return Driver;
	}

	@JsonProperty("Driver")
	public void setDriver(String Driver) {
		this.Driver = Driver;
	}

	@JsonProperty("DriverStatus")
	public CopyOnWriteArrayList<CopyOnWriteArrayList<String>> getDriverStatus() {
		return DriverStatus;
	}

	// Replaces the list outright; a JSON null here stores null, so with an empty SystemStatus
	// populateMetricData skips its DriverStatus branch and finds no rows at all.
	@JsonProperty("DriverStatus")
	public void setDriverStatus(CopyOnWriteArrayList<CopyOnWriteArrayList<String>> DriverStatus) {
		this.DriverStatus = DriverStatus;
	}

	@JsonProperty("SystemStatus")
	public CopyOnWriteArrayList<CopyOnWriteArrayList<String>> getSystemStatus() {
		return SystemStatus;
	}

	// A JSON null stores null, which makes populateMetricData take its DriverStatus branch
	// whatever DriverStatus holds.
	@JsonProperty("SystemStatus")
	public void setSystemStatus(CopyOnWriteArrayList<CopyOnWriteArrayList<String>> SystemStatus) {
		this.SystemStatus = SystemStatus;
	}

	@JsonProperty("Plugins")
	public Plugins getPlugins() {
		return Plugins;
	}

	@JsonProperty("Plugins")
	public void setPlugins(Plugins Plugins) {
		this.Plugins = Plugins;
	}

	@JsonProperty("MemoryLimit")
	public Boolean getMemoryLimit() {
		return MemoryLimit;
	}

	@JsonProperty("MemoryLimit")
	public void setMemoryLimit(Boolean MemoryLimit) {
		this.MemoryLimit = MemoryLimit;
	}

	@JsonProperty("SwapLimit")
	public Boolean getSwapLimit() {
		return SwapLimit;
	}

	@JsonProperty("SwapLimit")
	public void setSwapLimit(Boolean SwapLimit) {
		this.SwapLimit = SwapLimit;
	}

	@JsonProperty("KernelMemory")
	public Boolean getKernelMemory() {
		return KernelMemory;
	}

	@JsonProperty("KernelMemory")
	public void setKernelMemory(Boolean KernelMemory) {
		this.KernelMemory = KernelMemory;
	}

	@JsonProperty("CpuCfsPeriod")
	public Boolean getCpuCfsPeriod() {
		return CpuCfsPeriod;
	}

	@JsonProperty("CpuCfsPeriod")
	public void setCpuCfsPeriod(Boolean CpuCfsPeriod) {
		this.CpuCfsPeriod = CpuCfsPeriod;
	}

	@JsonProperty("CpuCfsQuota")
	public Boolean getCpuCfsQuota() {
		return CpuCfsQuota;
	}

	@JsonProperty("CpuCfsQuota")
	public void setCpuCfsQuota(Boolean CpuCfsQuota) {
		this.CpuCfsQuota = CpuCfsQuota;
	}

	@JsonProperty("CPUShares")
	public Boolean getCPUShares() {
		return CPUShares;
	}

	@JsonProperty("CPUShares")
	public void setCPUShares(Boolean CPUShares) {
		this.CPUShares = CPUShares;
	}

	@JsonProperty("CPUSet")
	public Boolean getCPUSet() {
		return CPUSet;
	}

	@JsonProperty("CPUSet")
	public void setCPUSet(Boolean CPUSet) {
		this.CPUSet = CPUSet;
	}

	@JsonProperty("IPv4Forwarding")
	public Boolean getIPv4Forwarding() {
		return IPv4Forwarding;
	}

	@JsonProperty("IPv4Forwarding")
	public void setIPv4Forwarding(Boolean IPv4Forwarding) {
		this.IPv4Forwarding = IPv4Forwarding;
	}

	@JsonProperty("BridgeNfIptables")
	public Boolean getBridgeNfIptables() {
		return BridgeNfIptables;
	}

	@JsonProperty("BridgeNfIptables")
	public void setBridgeNfIptables(Boolean BridgeNfIptables) {
		this.BridgeNfIptables = BridgeNfIptables;
	}

	@JsonProperty("BridgeNfIp6tables")
	public Boolean getBridgeNfIp6tables() {
		return BridgeNfIp6tables;
	}

	@JsonProperty("BridgeNfIp6tables")
	public void setBridgeNfIp6tables(Boolean BridgeNfIp6tables) {
		this.BridgeNfIp6tables = BridgeNfIp6tables;
	}

	@JsonProperty("Debug")
	public Boolean getDebug() {
		return Debug;
	}

	@JsonProperty("Debug")
	public void setDebug(Boolean Debug) {
		this.Debug = Debug;
	}

	@JsonProperty("NFd")
	public Integer getNFd() {
		return NFd;
	}

	@JsonProperty("NFd")
	public void setNFd(Integer NFd) {
		this.NFd = NFd;
	}

	@JsonProperty("OomKillDisable")
	public Boolean getOomKillDisable() {
		return OomKillDisable;
	}

	@JsonProperty("OomKillDisable")
	public void setOomKillDisable(Boolean OomKillDisable) {
		this.OomKillDisable = OomKillDisable;
	}

	@JsonProperty("NGoroutines")
	public Integer getNGoroutines() {
		return NGoroutines;
	}

	@JsonProperty("NGoroutines")
	public void setNGoroutines(Integer NGoroutines) {
		this.NGoroutines = NGoroutines;
	}

	@JsonProperty("SystemTime")
	public String getSystemTime() {
		return SystemTime;
	}

	@JsonProperty("SystemTime")
	public void setSystemTime(String SystemTime) {
		this.SystemTime = SystemTime;
	}

	@JsonProperty("ExecutionDriver")
	public String getExecutionDriver() {
		return ExecutionDriver;
	}

	@JsonProperty("ExecutionDriver")
	public void setExecutionDriver(String ExecutionDriver) {
		this.ExecutionDriver = ExecutionDriver;
	}

	@JsonProperty("LoggingDriver")
	public String getLoggingDriver() {
		return LoggingDriver;
	}

	@JsonProperty("LoggingDriver")
	public void setLoggingDriver(String LoggingDriver) {
		this.LoggingDriver = LoggingDriver;
	}

	@JsonProperty("CgroupDriver")
	public String getCgroupDriver() {
		return CgroupDriver;
	}

	@JsonProperty("CgroupDriver")
	public void setCgroupDriver(String CgroupDriver) {
		this.CgroupDriver = CgroupDriver;
	}

	@JsonProperty("NEventsListener")
	public Integer getNEventsListener() {
		return NEventsListener;
	}

	@JsonProperty("NEventsListener")
	public void setNEventsListener(Integer NEventsListener) {
		this.NEventsListener = NEventsListener;
	}

	@JsonProperty("KernelVersion")
	public String getKernelVersion() {
		return KernelVersion;
	}

	@JsonProperty("KernelVersion")
	public void setKernelVersion(String KernelVersion) {
		this.KernelVersion = KernelVersion;
	}

	@JsonProperty("OperatingSystem")
	public String getOperatingSystem() {
		return OperatingSystem;
	}

	@JsonProperty("OperatingSystem")
	public void setOperatingSystem(String OperatingSystem) {
		this.OperatingSystem = OperatingSystem;
	}

	@JsonProperty("OSType")
	public String getOSType() {
		return OSType;
	}

	@JsonProperty("OSType")
	public void setOSType(String OSType) {
		this.OSType = OSType;
	}

	@JsonProperty("Architecture")
	public String getArchitecture() {
		return Architecture;
	}

	@JsonProperty("Architecture")
	public void setArchitecture(String Architecture) {
		this.Architecture = Architecture;
	}

	@JsonProperty("IndexServerAddress")
	public String getIndexServerAddress() {
		return IndexServerAddress;
	}

	@JsonProperty("IndexServerAddress")
	public void setIndexServerAddress(String IndexServerAddress) {
		this.IndexServerAddress = IndexServerAddress;
	}

	@JsonProperty("RegistryConfig")
	public Object getRegistryConfig() {
		return RegistryConfig;
	}

	@JsonProperty("RegistryConfig")
	public void setRegistryConfig(Object RegistryConfig) {
		this.RegistryConfig = RegistryConfig;
	}

	@JsonProperty("NCPU")
	public Integer getNCPU() {
		return NCPU;
	}

	@JsonProperty("NCPU")
	public void setNCPU(Integer NCPU) {
		this.NCPU = NCPU;
	}

	@JsonProperty("MemTotal")
	public Long getMemTotal() {
		return MemTotal;
	}

	@JsonProperty("MemTotal")
	public void setMemTotal(Long MemTotal) {
		this.MemTotal = MemTotal;
	}

	@JsonProperty("DockerRootDir")
	public String getDockerRootDir() {
		return DockerRootDir;
	}

	@JsonProperty("DockerRootDir")
	public void setDockerRootDir(String DockerRootDir) {
		this.DockerRootDir = DockerRootDir;
	}

	@JsonProperty("HttpProxy")
	public String getHttpProxy() {
		return HttpProxy;
	}

	@JsonProperty("HttpProxy")
	public void setHttpProxy(String HttpProxy) {
		this.HttpProxy = HttpProxy;
	}

	@JsonProperty("HttpsProxy")
	public String getHttpsProxy() {
		return HttpsProxy;
	}

	@JsonProperty("HttpsProxy")
	public void setHttpsProxy(String HttpsProxy) {
		this.HttpsProxy = HttpsProxy;
	}

	@JsonProperty("NoProxy")
	public String getNoProxy() {
		return NoProxy;
	}

	@JsonProperty("NoProxy")
	public void setNoProxy(String NoProxy) {
		this.NoProxy = NoProxy;
	}

	@JsonProperty("Name")
	public String getName() {
		return Name;
	}

	@JsonProperty("Name")
	public void setName(String Name) {
		this.Name = Name;
	}

	@JsonProperty("Labels")
	public Object getLabels() {
		return Labels;
	}

	@JsonProperty("Labels")
	public void setLabels(Object Labels) {
		this.Labels = Labels;
	}

	@JsonProperty("ExperimentalBuild")
	public Boolean getExperimentalBuild() {
		return ExperimentalBuild;
	}

	@JsonProperty("ExperimentalBuild")
	public void setExperimentalBuild(Boolean ExperimentalBuild) {
		this.ExperimentalBuild = ExperimentalBuild;
	}

	@JsonProperty("ServerVersion")
	public String getServerVersion() {
		return ServerVersion;
	}

	@JsonProperty("ServerVersion")
	public void setServerVersion(String ServerVersion) {
		this.ServerVersion = ServerVersion;
	}

	@JsonProperty("ClusterStore")
	public String getClusterStore() {
		return ClusterStore;
	}

	@JsonProperty("ClusterStore")
	public void setClusterStore(String ClusterStore) {
		this.ClusterStore = ClusterStore;
	}

	@JsonProperty("ClusterAdvertise")
	public String getClusterAdvertise() {
		return ClusterAdvertise;
	}

	@JsonProperty("ClusterAdvertise")
	public void setClusterAdvertise(String ClusterAdvertise) {
		this.ClusterAdvertise = ClusterAdvertise;
	}

	@JsonProperty("SecurityOptions")
	public Object getSecurityOptions() {
		return SecurityOptions;
	}

	@JsonProperty("SecurityOptions")
	public void setSecurityOptions(Object SecurityOptions) {
		this.SecurityOptions = SecurityOptions;
	}

	// Jackson writes each entry of this map as an extra top-level property, so unknown keys that
	// were read are written out again.
	@JsonAnyGetter
	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	// Jackson calls this once for each incoming key that matches no named property.
	@JsonAnySetter
	public void setAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}

	// The list is replaced, not cleared, on each populateMetricData call, so a reference taken
	// earlier keeps the older nodes.
	public CopyOnWriteArrayList<NodeInfo> getNodeList() {
		return nodeList;
	}

	// The status rows come from statusInfo, not from this object's own fields, while the results
	// are stored on this object. Parse and mapping errors are printed and swallowed. In that case
	// myhostInfo keeps its earlier value (null if no call has succeeded yet) and nodeList is left
	// empty.
	public void populateMetricData(String hostInfo, HostInfo statusInfo) {

		// updateNode turns true at the first row named Nodes and stays true for the rest of the
		// walk; isClusterInfo, once set, stops any further node from being created.
		boolean updateNode = false;
		String nodeName = "";
		boolean isClusterInfo = false;
		// Created before the try so nodeList is a fresh empty list even when parsing fails below.
		nodeList = new CopyOnWriteArrayList<NodeInfo>();
		NodeInfo nodeInfo = null;
		// Only a top-level JSON object can be read as a Map; an array or scalar raises
		// JsonMappingException, which is caught below. Keys read from the string can be
		// overwritten later by a status row with the same key.
		try {
			// convert JSON string to Map
			myhostInfo = Collections
					.synchronizedMap(new ObjectMapper().readValue(hostInfo, Map.class));

			CopyOnWriteArrayList<CopyOnWriteArrayList<String>> systemStatus = statusInfo
					.getSystemStatus();

			// SystemStatus starts as an empty list, so this branch runs when it is null or when
			// it is empty, such as when the JSON leaves it out, and DriverStatus is present.
			if (null == systemStatus
					|| (systemStatus.isEmpty() && null != statusInfo.getDriverStatus())) {

				CopyOnWriteArrayList<CopyOnWriteArrayList<String>> driverStatus = statusInfo
						.getDriverStatus();
				// For a two-element row such as [k1, v1], the inner loop runs once (j = 0) and
				// puts k1 -> v1 into myhostInfo. A one-element row makes get(1) throw
				// IndexOutOfBoundsException, which is not caught here. If DriverStatus is null
				// this loop cannot run.
				for (int i = 0; i < driverStatus.size(); i++) {
					for (int j = 0; j < driverStatus.get(i).size(); j = j + 2) {
						myhostInfo.put(driverStatus.get(i).get(0), driverStatus.get(i).get(1));
					}
				}

				// Returning here skips the SystemStatus walk, so nodeList stays empty on this
				// path.
				return;
			}

			// Example rows [Role, manager], [Nodes, 1], [host-a, x], [  Status, Healthy], [Cluster
			// Managers, 1]: Role and Nodes go into myhostInfo. host-a starts a NodeInfo, and
			// Status -> Healthy is added to it. Cluster Managers breaks, and host-a is added to
			// nodeList after the loop.
			for (int i = 0; i < systemStatus.size(); i++) {
				for (int j = 0; j < systemStatus.get(i).size(); j = j + 2) {
					if (updateNode) {
						// \P{Print} removes every character outside printable ASCII, including
						// control and non-ASCII characters, before the indent test; the value in
						// element 1 is not filtered.
						String temp = systemStatus.get(i).get(0).replaceAll("\\P{Print}", "");
						// entries indented by two spaces belong to the current node
						if (temp.contains("  ")) {
							// Only leading whitespace is stripped here; the trim below also drops
							// trailing spaces, so "  Status " becomes key Status.
							String key = temp.replaceAll("^\\s+", "");
							String val = systemStatus.get(i).get(1);
							// An indented row that comes before any node header has no NodeInfo to
							// join and is dropped.
							if (nodeInfo != null)
								if (key != null)
									nodeInfo.addDatatoMap(key.trim(), val);
						} else {
							// An unindented row names a new node, unless it is the Cluster
							// Managers header or one after it.
							nodeName = systemStatus.get(i).get(0).trim();
							if (nodeName.equals("Cluster Managers") || isClusterInfo) {
								// If it contains Cluster Managers info then
								// break
								isClusterInfo = true;
								// break leaves only the inner loop and the outer loop continues.
								// isClusterInfo makes each later unindented row break here too, so
								// no NodeInfo is created past this point.
								break;
							}

							// A new header means the previous node is complete, so it is added to
							// nodeList before nodeInfo is replaced.
							if (nodeInfo != null)
								setNodeData(nodeInfo);
							nodeInfo = new NodeInfo(nodeName);
						}
					} else {
						// Rows before Nodes are flat host values; put replaces any value of the
						// same key read from the JSON string.
						myhostInfo.put(systemStatus.get(i).get(0), systemStatus.get(i).get(1));
					}
					// Tested after the row is handled, so the Nodes row itself is stored as a host
					// value and only the rows after it are read as node data.
					if (systemStatus.get(i).get(0).trim()
							.equalsIgnoreCase("Nodes")) {
						updateNode = true;
					}
				}
			}

			// To accommodate the last node of the cluster info.
			if (nodeInfo != null)
				setNodeData(nodeInfo);
		} catch (JsonParseException e) {
			// JsonParseException and JsonMappingException are subclasses of IOException, so they
			// must be caught before it. Every catch prints and returns normally, so the caller
			// gets no error signal.
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Appends to the list created for the current populateMetricData call.
	private void setNodeData(NodeInfo nodeInfo) {
		nodeList.add(nodeInfo);
	}

	private void printHashMap(LinkedHashMap<String, Comparable<?>> info) {
		for (Map.Entry<String, Comparable<?>> entry : info.entrySet()) {
			System.out.println(entry.getKey() + " : " + entry.getValue());
		}
	}

	// Returns the live synchronized map from the latest successful parse, or null if no parse has
	// succeeded yet.
	@Override
	public Map<String, ?> getDockerInfo() {
		return myhostInfo;
	}
}
