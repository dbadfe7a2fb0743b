/*
 * JUnit 4 tests that drive the store against a real repository in a fresh temporary folder per
 * test. Each test first copies repository.xml from the working directory, then builds a store and
 * opens a session. After the test, the session is logged out and the store is shut down. The tests
 * cover persistence across a reopen, reading back content, lookups by reference, tags, history and
 * unsigned state, removal, and wrapping a caller-built repository.
 */
package com.dordenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.jcr.Session;

import org.apache.jackrabbit.core.TransientRepository;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DordeNixTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String folder;
    private DordeNix dordeNix;
    private Session sess;

    @Before
    public void open() throws Exception {
        folder = tmp.getRoot().getPath();
        // Setup fails if repository.xml is not in the working directory.
        Files.copy(Paths.get("repository.xml"), Paths.get(folder, "repository.xml"));
        dordeNix = new DordeNix(folder);
        sess = dordeNix.login();
    }

    @After
    public void close() {
        sess.logout();
        dordeNix.shutdown();
    }

    /**
     * Each document's content is the bytes of its own name. With no tags, null is passed instead
     * of an empty list, so untagged documents reach addDocument with null tags.
     */
    private void add(String name, String reference, String... tags) throws Exception {
        dordeNix.addDocument(sess, name, new ByteArrayInputStream(name.getBytes()), reference,
                tags.length == 0 ? null : Arrays.asList(tags));
    }

    /**
     * A sorted set makes the comparison ignore result order, and it collapses repeated filenames.
     */
    private static TreeSet<String> names(List<JRDocument> docs) {
        TreeSet<String> names = new TreeSet<String>();
        for (JRDocument doc : docs) names.add(doc.getFilename());
        return names;
    }

    @Test
    public void reopenKeepsTypesWorkspaceAndDocuments() throws Exception {
        add("kept", "r1", "a");
        // Shuts down by hand and reopens on the same folder, so the lookup can only succeed if the
        // data outlived the first store. The @After method then closes the second session.
        close();
        dordeNix = new DordeNix(folder);
        sess = dordeNix.login();
        assertEquals("r1", dordeNix.findDocument(sess, "kept").getReferenceId());
    }

    @Test
    public void addedDocumentReadsBack() throws Exception {
        add("doc.txt", "r1", "a", "b");
        JRDocument doc = dordeNix.findDocument(sess, "doc.txt");
        assertEquals("doc.txt", doc.getFilename());
        assertEquals("r1", doc.getReferenceId());
        assertEquals(Arrays.asList("a", "b"), doc.getTags());
        assertArrayEquals("doc.txt".getBytes(), doc.getStream().readAllBytes());
        // "Aa" and "BB" share String.hashCode 2112 (65*31+97 = 66*31+66). So this checks that two
        // documents are told apart even when their names hash the same.
        add("Aa", "r1");
        add("BB", "r1");
        assertNotEquals(dordeNix.findDocument(sess, "Aa"), dordeNix.findDocument(sess, "BB"));
    }

    @Test
    public void findByReferenceSkipsMetadataKeepsUntaggedAndQuotes() throws Exception {
        // Expects "meta" to be left out because of its metadata tag, "untagged" to be kept, and an
        // apostrophe in a reference to be matched literally.
        add("tagged", "r1", "a");
        add("meta", "r1", "metadata");
        add("untagged", "r1");
        add("other", "r2", "a");
        add("quoted", "o'brien", "a");
        List<JRDocument> docs = dordeNix.findDocuments(sess, "r1");
        assertEquals(new TreeSet<String>(Arrays.asList("tagged", "untagged")), names(docs));
        assertNull(dordeNix.findDocument(sess, "untagged").getTags());
        assertEquals(new TreeSet<String>(Arrays.asList("quoted")), names(dordeNix.findDocuments(sess, "o'brien")));
    }

    @Test
    public void findByTagsRequiresEveryTag() throws Exception {
        add("ab", "r1", "a", "b");
        add("a", "r1", "a");
        add("b", "r1", "b");
        // The comma list must match every tag, so only "ab" qualifies. The single-tag lookup
        // returns both documents that carry "b".
        assertEquals(new TreeSet<String>(Arrays.asList("ab")), names(dordeNix.findDocumentsByTags(sess, "a,b")));
        assertEquals(new TreeSet<String>(Arrays.asList("ab", "b")), names(dordeNix.findDocumentsByTag(sess, "b")));
    }

    @Test
    public void findByHistory() throws Exception {
        // The seven-argument form adds a history text, which findDocumentsByHistory matches, and a
        // flag, which the next test sets to make the document unsigned.
        dordeNix.addDocument(sess, "h1", new ByteArrayInputStream(new byte[0]), "r1", null, "first", null);
        dordeNix.addDocument(sess, "h2", new ByteArrayInputStream(new byte[0]), "r1", null, "second", null);
        assertEquals(new TreeSet<String>(Arrays.asList("h1")), names(dordeNix.findDocumentsByHistory(sess, "first")));
    }

    @Test
    public void unsignedUntilMarkedSigned() throws Exception {
        add("signed", "r1", "a");
        dordeNix.addDocument(sess, "unsigned", new ByteArrayInputStream(new byte[0]), "r1", null, null, true);
        // Expects the tagged document added through the short form not to count as unsigned, and
        // only one document to come back.
        JRDocument doc = dordeNix.findUnsignedDocument(sess, "r1");
        assertEquals("unsigned", doc.getFilename());
        doc.markSigned();
        // Saves so the follow-up query sees the signed state.
        sess.save();
        assertNull(dordeNix.findUnsignedDocument(sess, "r1"));
    }

    @Test
    public void removeAndDeleteLeaveNoNode() throws Exception {
        add("one", "r1", "a");
        add("two", "r1", "a");
        dordeNix.removeDocument(sess, "one");
        sess.save();
        dordeNix.findDocument(sess, "two").delete();
        sess.save();
        // Documents are expected directly under the root, named by filename, once either removal
        // path is saved.
        assertFalse(sess.getRootNode().hasNode("one"));
        assertFalse(sess.getRootNode().hasNode("two"));
    }

    @Test
    public void wrapsRepositoryAndSetsItUp() throws Exception {
        close();
        File other = tmp.newFolder("other");
        Files.copy(Paths.get("repository.xml"), new File(other, "repository.xml").toPath());
        // Closes the default store first, then passes a TransientRepository built from a separate
        // config and home. The test expects adding and finding to work on it when the flag is
        // true.
        dordeNix = new DordeNix(new TransientRepository(new File(other, "repository.xml"), new File(other, "home")), true);
        sess = dordeNix.login();
        add("wrapped", "r1", "a");
        assertEquals("r1", dordeNix.findDocument(sess, "wrapped").getReferenceId());
    }
}
