package com.dorratra.example.fieldpacks;

import com.ca.apm.fieldpacks.docker.json.host.HostInfo;
import com.ca.apm.fieldpacks.docker.json.host.NodeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Example: maps a docker /info JSON document (a file given as argument, else docker-info.json beside
 * this class) into HostInfo, builds its metric map and node list, and prints what the beans hold.
 */
public class DockerInfoExample {
	public static void main(String[] args) throws Exception {
		// An argument names a file; without one the JSON is a resource next to this class.
		InputStream in = args.length > 0 ? new FileInputStream(args[0]) : DockerInfoExample.class.getResourceAsStream("docker-info.json");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads to end of stream, because the whole text is needed twice: once for mapping and
		// once for populateMetricData.
		for (int read; (read = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, read);
		in.close();
		String raw = bytes.toString("UTF-8");

		// Keys the bean does not map show up in getAdditionalProperties, printed below.
		HostInfo info = new ObjectMapper().readValue(raw, HostInfo.class);
		System.out.println("Host " + info.getName() + ", " + info.getServerVersion() + ", containers " + info.getContainers()
				+ " (" + info.getContainersRunning() + " running), other keys " + info.getAdditionalProperties().keySet());
		// Takes the raw text as well as the bean, so the text is kept rather than read again.
		info.populateMetricData(raw, info);
		for (Map.Entry<String, ?> entry : info.getDockerInfo().entrySet())
			System.out.println("info " + entry.getKey() + " = " + entry.getValue());
		for (NodeInfo node : info.getNodeList())
			System.out.println("node " + node.getAdditionalPath() + " -> " + node.getMetrics());
	}
}
