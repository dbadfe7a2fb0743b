/*
 * Manages a Jackrabbit content repository that stores documents as nt:file nodes directly under a
 * workspace root, each carrying a reference id, a tag list, an optional history and an unsigned
 * flag. A constructor either wraps a given Repository or builds a TransientRepository from
 * repository.xml and a home directory beside it. setup then registers the node types from tags.cnd
 * and creates the documents workspace on first run. Callers get a Session from login, pass it to
 * the add, find and remove methods, and the query methods wrap the XPath results in JRDocument
 * objects. shutdown stops a Jackrabbit repository when work is done.
 */
package com.dordenix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.nodetype.NodeTypeIterator;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.jackrabbit.api.JackrabbitNodeTypeManager;
import org.apache.jackrabbit.api.JackrabbitRepository;
import org.apache.jackrabbit.core.TransientRepository;

/**
 * Bridge between the domain model and the Jackrabbit api.
 * Acts as a repository manager communicating with a repository configured
 * by a repository.xml.
 * 
 */
public class DordeNix {
    
    /**
     * These names are resolved under the parent directory given to the string constructors, e.g.
     * parent "/data" yields "/data/repository.xml" and "/data/home" where File.separator is "/".
     */
    private final static String CONFIG = "repository.xml";
    private final static String HOME = "home";
        
    private Repository repository;
    /**
     * Only the string constructors set config and home; they stay null when an existing Repository
     * is wrapped.
     */
    private String config;
    private String home;
    
    /**
     * Wraps an existing repository without registering node types.
     */
    public DordeNix(Repository repository) throws RepositoryException, IOException {
        this(repository, false);
    }
    
    public DordeNix(Repository repository, boolean setup) throws RepositoryException, IOException {
        this.repository = repository;
        // Without setup, the documents workspace that login opens must already exist in the
        // wrapped repository.
        if (setup) setup();
    }
    
    /**
     * Creates a transient repository from repository.xml and home under the given directory.
     * @param parent where the xml is 
     * @param setup ignored; node types are always registered
     * @throws RepositoryException
     * @throws IOException 
     */
    public DordeNix(String parent, boolean setup) throws RepositoryException, IOException {
        config = parent + File.separator + CONFIG;
        home = parent + File.separator + HOME;
        repository = new TransientRepository(config, home);
        setup();
    }
    
    public DordeNix(String parent) throws RepositoryException, IOException {
        config = parent + File.separator + CONFIG;
        home = parent + File.separator + HOME;
        repository = new TransientRepository(config, home);
        setup();
    }
    
    private void setup() throws RepositoryException, IOException {
        boolean registered = false;
        Session sess = repository.login();
        try{
        JackrabbitNodeTypeManager manager = (JackrabbitNodeTypeManager) sess.getWorkspace().getNodeTypeManager();
        InputStream cndStream = getClass().getResourceAsStream("/tags.cnd");
        // Finding the jr:tags node type marks the repository as already prepared, so registering
        // the CND and creating the workspace run together only once. createWorkspace is rejected
        // by JCR for a name that already exists.
        NodeTypeIterator it = manager.getAllNodeTypes();
        while(it.hasNext()) {
            if ("jr:tags".equals(it.nextNodeType().getName())) {
                registered = true;
                break;
            }
        }
        if (!registered) {
            manager.registerNodeTypes(cndStream, JackrabbitNodeTypeManager.TEXT_X_JCR_CND);
            // This is the workspace that login opens for all later document work.
            sess.getWorkspace().createWorkspace("documents");
        }
        cndStream.close();
        } finally {
            // Logging out in finally releases the setup session even when registration or
            // workspace creation throws.
            sess.logout();
        }
    }
    
    /**
     * Removes the document node with the given name; the session is not saved.
     * @param filename
     * @throws RepositoryException 
     */
    public void removeDocument(Session sess, String filename) throws RepositoryException {
        Node fileNode = sess.getRootNode().getNode(filename);
        fileNode.remove();
    }
    
    /**
     * Adds a document without history or unsigned flag.
     */
    public void addDocument(Session sess, String filename, InputStream is, String referenceId, List<String> tags) throws RepositoryException {
        addDocument(sess,filename,is,referenceId,tags,null,null);
    }
    
    public void addDocument(Session sess, String filename, InputStream is, String referenceId, List<String> tags, String history, Boolean unsigned) throws RepositoryException {
        // The document sits directly under the root, with its bytes in a jcr:content nt:resource
        // child as nt:file expects.
        Node fileNode = sess.getRootNode().addNode(filename,"nt:file");
        Node resNode = fileNode.addNode("jcr:content","nt:resource");
        resNode.setProperty("jcr:data", is);
        // nt:file alone defines no jr: properties, so the mixin is added before they are set.
        fileNode.addMixin("jr:tags");
        fileNode.setProperty("jr:reference", referenceId);
        if (tags != null)
            fileNode.setProperty("jr:tags", tags.toArray(new String[0]));
        // History add
        if (history != null) {
            fileNode.setProperty("jr:history", history);
        }
        // jr:unsigned is always written: false unless unsigned is Boolean.TRUE, with null counted
        // as false. Nodes added here therefore always have the property that findUnsignedDocument
        // reads.
        fileNode.setProperty("jr:unsigned", false);
        if (unsigned != null && unsigned == true)
            fileNode.setProperty("jr:unsigned", true);
        // Saving here persists the new node, unlike removeDocument, which leaves saving to the
        // caller.
        sess.save();
    }
        
    public JRDocument findDocument(Session sess, String filename) throws RepositoryException {
        // getNode throws PathNotFoundException when no root child has this name, so no null is
        // returned.
        Node fileNode = sess.getRootNode().getNode(filename);
        return new JRDocument(fileNode);        
    }
    
    
    /**
     * Find all documents using a reference, leaving out those tagged metadata.
     */
    public List<JRDocument> findDocuments(Session sess, String reference) throws RepositoryException {
        QueryManager qm = sess.getWorkspace().getQueryManager();
        Query query = qm.createQuery(buildQuery("jr:reference",reference), Query.XPATH);
        QueryResult result = query.execute();
        List<JRDocument> resultNodes = new ArrayList<JRDocument>();
        NodeIterator it = result.getNodes();
        while(it.hasNext()) {
            JRDocument doc = new JRDocument(it.nextNode());
            // JRDocument leaves tags null when reading its node failed, and such documents are
            // kept in the result.
            if (doc.getTags() == null || !doc.getTags().contains("metadata"))
                resultNodes.add(doc);
        }
        return resultNodes;
    }        
    
    public List<JRDocument> findDocumentsByHistory(Session sess, String history) throws RepositoryException {
        QueryManager qm = sess.getWorkspace().getQueryManager();
        // History goes through buildQuery, so a comma separated history requires every listed
        // value.
        Query query = qm.createQuery(buildQuery("jr:history",history), Query.XPATH);
        QueryResult result = query.execute();
        List<JRDocument> resultNodes = new ArrayList<JRDocument>();
        NodeIterator it = result.getNodes();
        while(it.hasNext()) {
            resultNodes.add(new JRDocument(it.nextNode()));
        }
        return resultNodes;
    }
    
    /** 
     * Find a single unsigned result for a reference
     * @throws RepositoryException 
     */
    public JRDocument findUnsignedDocument(Session sess, String referenceId) throws RepositoryException {
        QueryManager qm = sess.getWorkspace().getQueryManager();
        // Only the reference is matched in XPath; the unsigned check runs per node, returning the
        // first unsigned match in result order, or null when there is none.
        String queryStr = "//*[@jr:reference='#1']";
        queryStr = queryStr.replace("#1", escape(referenceId));
        Query query = qm.createQuery(queryStr, Query.XPATH);
        QueryResult result = query.execute();
        NodeIterator it = result.getNodes();
        while(it.hasNext()) {
            Node n =it.nextNode();
            if ( n.getProperty("jr:unsigned").getBoolean()  ) {
                return new JRDocument(n);
            }
        }
        return null;
    }
    
    /**
     * Loop through comma separated list and build a query requiring
     * every value on the property.
     */
    private String buildQuery(String property, String list) {
        String result = "//*[@" + property + "='";
        if (list.contains(",")) {
            String[] values = list.split(",");
            result += escape(values[0]) + "'";
            for (String value : values) {
                result +=  " and @" + property + "='" + escape(value) + "'";
            }
        } else {
            result += escape(list) + "'";
        }
        result+="]";
        return result;
    }
    
    /** Doubles single quotes so a value stays inside an XPath string literal. */
    private static String escape(String value) {
        // Example: O'Brien becomes O''Brien, which XPath reads back as the single quote, so the
        // value cannot close the literal early.
        return value.replace("'", "''");
    }
    
    /**
     * Finds documents carrying all of the comma separated tags.
     * @throws RepositoryException 
     */
    public List<JRDocument> findDocumentsByTags(Session sess, String tags) throws RepositoryException {        
        QueryManager qm = sess.getWorkspace().getQueryManager();
        // Example: "invoice,paid" returns only documents tagged with both invoice and paid.
        Query query = qm.createQuery(buildQuery("jr:tags",tags), Query.XPATH);
        QueryResult result = query.execute();
        NodeIterator it = result.getNodes();
        List<JRDocument> resultNodes = new ArrayList<JRDocument>();
        while(it.hasNext()) {
            resultNodes.add( new JRDocument(it.nextNode()) );
        }        
        return resultNodes;
    }
    
    public List<JRDocument> findDocumentsByTag(Session sess, String tag) throws RepositoryException {        
        QueryManager qm = sess.getWorkspace().getQueryManager();
        // This runs the same query as findDocumentsByTags, so a tag that contains a comma is split
        // into several required tags.
        Query query = qm.createQuery(buildQuery("jr:tags",tag), Query.XPATH);
        QueryResult result = query.execute();
        List<JRDocument> resultNodes = new ArrayList<JRDocument>();
        NodeIterator it = result.getNodes();
        while(it.hasNext()) {
            resultNodes.add( new JRDocument(it.nextNode()) );
        }        
        return resultNodes;
    }
    
    public void shutdown() {
        // Other Repository implementations are left untouched.
        if (repository instanceof JackrabbitRepository) {
            ((JackrabbitRepository) repository).shutdown();
        }
    }
    
    /**
     * Logs in to the documents workspace as admin.
     * @return the new session
     */
    public Session login () throws RepositoryException {
        // Fixed admin credentials are used for every session.
        SimpleCredentials credentials = new SimpleCredentials("admin", "admin".toCharArray());
        return repository.login(credentials,"documents");
    }
    
}
