/*
 * Runs one store-and-lookup pass from the command line. It opens the repository, stores the file
 * under its bare name, then queries by reference id and by the raw tag argument. Shutdown sits in
 * the finally block, so it runs even when login, the upload or a query throws.
 */
package com.dordenix;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.jcr.Session;

/**
 * Stores one file and prints what the finders return for it.
 * Arguments: folder holding repository.xml, file path, reference id, comma separated tags.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        DordeNix dordeNix = new DordeNix(args[0]);
        try {
            Session sess = dordeNix.login();
            // The stream is closed before any query runs. The tag argument is split on commas, so
            // "a,b" stores the two tags a and b.
            try (InputStream is = new FileInputStream(args[1])) {
                String filename = new File(args[1]).getName();
                dordeNix.addDocument(sess, filename, is, args[2], Arrays.asList(args[3].split(",")));
            }
            for (JRDocument doc : dordeNix.findDocuments(sess, args[2])) {
                System.out.println("by reference: " + doc.getFilename() + " " + doc.getReferenceId() + " " + doc.getTags());
            }
            // The unsplit comma string is passed here, the same form the tests use for an
            // every-tag match.
            for (JRDocument doc : dordeNix.findDocumentsByTags(sess, args[3])) {
                System.out.println("by tags: " + doc.getFilename() + " " + doc.getReferenceId() + " " + doc.getTags());
            }
            sess.logout();
        } finally {
            dordeNix.shutdown();
        }
    }
}
