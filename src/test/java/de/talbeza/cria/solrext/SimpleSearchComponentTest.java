/*
 * Starts an embedded Solr container on the "solr" home, loads five fixed documents once for the
 * whole class, and checks that the search result follows the First and Second parameters rather
 * than q or fq. All tests share the static server and index, so start must finish before any query
 * and stop shuts the container after the last test.
 */
package de.talbeza.cria.solrext;

import static org.junit.Assert.assertEquals;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.core.CoreContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SimpleSearchComponentTest {

	private static CoreContainer cores;

	private static EmbeddedSolrServer server;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("solr.solr.home", "solr");
		System.setProperty("solr.data.dir", "target/data");
		cores = new CoreContainer.Initializer().initialize();
		server = new EmbeddedSolrServer(cores, "");
		// Clears documents left in target/data by an earlier run, so the expected id strings stay
		// exact.
		server.deleteByQuery("*:*");
		add("1", "plain", "sale", "de");
		add("2", "plain", "immo", "at");
		add("3", "house rent", "berlin", "de");
		add("4", "say \"hi\"", "x:y", "de");
		add("5", "flat", "immo", "de");
		server.commit();
	}

	/**
	 * Values map by position to id, type, to and from, so each call needs at least four.
	 */
	private static void add(String... values) throws Exception {
		SolrInputDocument doc = new SolrInputDocument();
		String[] fields = { "id", "type", "to", "from" };
		for (int i = 0; i < fields.length; i++) {
			doc.addField(fields[i], values[i]);
		}
		server.add(doc);
	}

	@AfterClass
	public static void stop() {
		cores.shutdown();
	}

	private static String ids(QueryResponse rsp) {
		String ids = "";
		for (SolrDocument doc : rsp.getResults()) {
			// Ids are joined without separators, so "15" means document 1 and then document 5, in
			// result order.
			ids += doc.get("id");
		}
		return ids;
	}

	@Test
	public void searchRewritesQueryAndEchoesParameters() throws Exception {
		SolrQuery query = new SolrQuery("id:1");
		query.set("First", "house rent");
		query.set("Second", "berlin");
		QueryResponse rsp = server.query(query);
		// The q id:1 does not decide the match: document 3 is found through type "house rent" and
		// to "berlin".
		assertEquals("3", ids(rsp));
		assertEquals(query.toString(), rsp.getResponse().get("__simple_search_component__"));
	}

	@Test
	public void absentParametersDefaultAndUserFilterIsReplaced() throws Exception {
		// Without First and Second the result is documents 1 and 5, so neither q id:3 nor the
		// filter id:2 takes effect.
		assertEquals("15", ids(server.query(new SolrQuery("id:3").addFilterQuery("id:2"))));
	}

	@Test
	public void specialCharactersAreEscaped() throws Exception {
		SolrQuery query = new SolrQuery("id:1");
		query.set("First", "say \"hi\"");
		query.set("Second", "x:y");
		assertEquals("4", ids(server.query(query)));
	}

	@Test
	public void unparsableQueryIsBadRequest() throws Exception {
		SolrQuery query = new SolrQuery("sum(1,1)");
		query.set("defType", "func");
		try {
			server.query(query);
		} catch (SolrServerException e) {
			// The SolrException carrying 400 sits two causes deep inside the SolrServerException.
			assertEquals(400, ((SolrException) e.getCause().getCause()).code());
			return;
		}
		// Reached only if the query returned without an exception.
		throw new AssertionError("no bad request");
	}
}
