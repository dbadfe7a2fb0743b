package com.dordenix;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

/**
 * Definition of what a document looks like from Simply JR's perspective.
 * Document has a filename, a reference id, a list of tags and an unsigned flag.
 * If the node cannot be read, tags are left null.
 */
public class JRDocument {
    
    private Node node;
    private String filename;
    private String referenceId;
    private List<String> tags;
    private boolean unsigned;
    
    public JRDocument(Node node) {
        this.node = node;
        unsigned = false;
        tags = new ArrayList<String>();
        try{
            filename = node.getName();
            // If jr:reference or jr:tags is missing, getProperty throws, and the catch leaves tags
            // null while filename keeps its value.
            referenceId = node.getProperty("jr:reference").getString();
            for (Value val : node.getProperty("jr:tags").getValues()) {
                tags.add(val.getString());
            }
            // Unsigned stays false unless the property exists and holds true.
            if (node.hasProperty("jr:unsigned") && node.getProperty("jr:unsigned") != null
            &&  node.getProperty("jr:unsigned").getBoolean() == true) {
                unsigned = true;
            }
        } catch (RepositoryException ex) { tags = null; }
    }
    
    /** 
     * Clears the unsigned flag of the document.
     * @throws RepositoryException 
     */
    public void markSigned() throws RepositoryException {
        // The change is transient until the owning session is saved.
        node.getProperty("jr:unsigned").setValue(false);
    }
    
    public InputStream getStream() throws RepositoryException {
        // Reads the binary stored under jcr:content/jcr:data, the layout addDocument writes.
        Node resNode = node.getNode("jcr:content");
        return resNode.getProperty("jcr:data").getBinary()
                                .getStream();
    }
        
    public String getFilename() { return filename; }
    public String getReferenceId() { return referenceId; }
    public List<String> getTags() throws RepositoryException {
        return tags;
    }
    
    public void delete() throws RepositoryException {
        node.remove();
    }
    
    @Override 
    public int hashCode() {
        return getFilename().hashCode();
    }
    
    @Override
    public boolean equals(Object anObject) {
        if(! (anObject instanceof JRDocument)) return false;
        JRDocument other = (JRDocument) anObject;
        // Equality compares the filenames, matching hashCode above.
        return this.getFilename().equals(other.getFilename());
    }
    
}
