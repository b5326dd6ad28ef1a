// Stand-in for ftp4j, which no registry serves: the server's reply could not be read.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {
}
