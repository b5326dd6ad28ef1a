// Stand-in for ftp4j, which no registry serves: the data connection broke during a transfer.
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {
    public FTPDataTransferException(Throwable cause) {
        super(cause);
    }
}
