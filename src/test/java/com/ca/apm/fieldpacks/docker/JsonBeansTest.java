/*
 * Feeds JSON samples through Jackson into the Docker host-config beans and the app-map vertex and
 * patch beans, then writes them back out. Round trips are checked by comparing parsed trees, so
 * key order and spacing in the written JSON do not matter but every field, empty ones included,
 * must come back.
 */
package com.ca.apm.fieldpacks.docker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.apm.fieldpacks.appmap.data.schema.get.Vertex;
import com.ca.apm.fieldpacks.appmap.data.schema.get.VertexElement;
import com.ca.apm.fieldpacks.appmap.data.schema.patch.Attributes;
import com.ca.apm.fieldpacks.appmap.data.schema.patch.CustomAttributes;
import com.ca.apm.fieldpacks.docker.json.container.info.HostConfig;
import com.ca.apm.fieldpacks.docker.json.container.info.ExposedPorts;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

/**
 * Docker-info and app-map JSON samples map into the beans and back.
 */
public class JsonBeansTest {
	/**
	 * Keeps Jackson's default of failing on unknown properties, so the host-config sample must map
	 * onto declared fields or additional properties.
	 */
	private final ObjectMapper fMapper = new ObjectMapper();

	/**
	 * Swaps single quotes for double so the samples stay readable in Java strings; a sample
	 * therefore cannot contain a literal apostrophe.
	 */
	private static String json(String singleQuoted) {
		return singleQuoted.replace('\'', '"');
	}

	@Test
	public void dockerHostConfigAndExposedPortsRoundTrip() throws Exception {
		// The empty HostIp strings and empty arrays must survive the round trip below, since tree
		// equality compares them too.
		String sample = json("{'LogConfig':{'Type':'json-file','Config':{'max-size':'10m'}},"
				+ "'PortBindings':{'2375/tcp':[{'HostIp':'','HostPort':'2375'}],'80/tcp':[{'HostIp':'','HostPort':'8080'}]},"
				+ "'RestartPolicy':{'Name':'always','MaximumRetryCount':3},'Dns':[],'DnsOptions':[],'DnsSearch':[],'ConsoleSize':[],'Devices':[]}");
		HostConfig config = fMapper.readValue(sample, HostConfig.class);
		assertEquals("json-file", config.getLogConfig().getType());
		// The 2375/tcp binding has its own getter, while the 80/tcp key lands in the
		// additional-properties map checked next.
		assertEquals("2375", config.getPortBindings().get2375Tcp().get(0).get("HostPort"));
		assertTrue(config.getPortBindings().getAdditionalProperties().containsKey("80/tcp"));
		assertEquals(Integer.valueOf(3), config.getRestartPolicy().getMaximumRetryCount());
		// Both sides are parsed to trees, so written key order and whitespace are free, but a
		// field dropped or added on writing fails the test.
		assertEquals(fMapper.readTree(sample), fMapper.readTree(fMapper.writeValueAsString(config)));

		String ports = json("{'2375/tcp':{},'443/tcp':{}}");
		ExposedPorts exposed = fMapper.readValue(ports, ExposedPorts.class);
		assertEquals(fMapper.readTree(ports), fMapper.readTree(fMapper.writeValueAsString(exposed)));
	}

	@Test
	public void vertexResponseMapsAndPatchBodyCarriesTheCustomAttributes() throws Exception {
		String sample = json("{'_embedded':{'vertex':[{'id':'7','attributes':{'name':'Docker|docker-host01|/tomcat1',"
				+ "'hostname':'docker-host01','applicationName':'tomcat1'},'layer':'ATC'}]},"
				+ "'_links':{'self':{'href':'http://localhost/apm/appmap/vertex'}}}");
		// A separate mapper that skips properties the vertex beans do not declare instead of
		// failing the read.
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		Vertex vertex = mapper.readValue(sample, Vertex.class);
		VertexElement element = vertex.get_embedded().getVertex()[0];
		assertEquals("7", element.getId());
		assertEquals("tomcat1", element.getAttributes().getApplicationName());
		assertEquals("http://localhost/apm/appmap/vertex", vertex.get_links().getSelf().getHref());
		// Writing and re-reading the vertex checks the write side as well as the read side.
		Vertex again = mapper.readValue(mapper.writeValueAsString(vertex), Vertex.class);
		assertEquals("docker-host01", again.get_embedded().getVertex()[0].getAttributes().getHostname());

		// The patch body carries only id and attributes; the additional property must be written
		// flat inside the attributes object.
		CustomAttributes patch = new CustomAttributes();
		patch.setId("7");
		Attributes attributes = new Attributes();
		attributes.setAdditionalProperty("owner", "team-a");
		patch.setAttributes(attributes);
		JsonNode body = fMapper.readTree(fMapper.writeValueAsString(patch));
		assertEquals(fMapper.readTree(json("{'id':'7','attributes':{'owner':'team-a'}}")), body);
		// An Attributes with nothing set writes as an empty object, so unset fields are not
		// written as nulls.
		assertEquals("{}", fMapper.writeValueAsString(new Attributes()));
	}
}
