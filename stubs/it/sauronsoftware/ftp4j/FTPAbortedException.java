// Stand-in for ftp4j, which no registry serves: the server ended a transfer without completing it.
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {
    public FTPAbortedException(String reply) {
        super(reply);
    }
}
