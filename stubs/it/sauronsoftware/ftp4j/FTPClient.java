// Stand-in for ftp4j, which no registry serves: the FTPClient members that MainActivity calls,
// handing the work on to commons-net. Transfers are binary.
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {
    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private boolean passive = true;
    private boolean authenticated = false;

    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * ftp4j's connect returns the server's welcome lines as String[]; here it returns nothing.
     */
    public void connect(String host, int port) throws IOException, FTPIllegalReplyException, FTPException {
        try {
            ftp.connect(host, port);
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException();
        }
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            FTPException refused = refused();
            ftp.disconnect();
            throw refused;
        }
        if (passive) {
            ftp.enterLocalPassiveMode();
        }
    }

    public void disconnect(boolean sendQuitCommand) throws IOException, FTPIllegalReplyException, FTPException {
        authenticated = false;
        try {
            if (sendQuitCommand) {
                ftp.logout();
            }
        } finally {
            ftp.disconnect();
        }
    }

    public void login(String username, String password) throws IOException, FTPException {
        if (!ftp.login(username, password) || !ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
            throw refused();
        }
        authenticated = true;
    }

    public long fileSize(String path) throws IOException, FTPException {
        String size = ftp.getSize(path);
        if (size == null) {
            throw refused();
        }
        return Long.parseLong(size.trim());
    }

    public void changeDirectory(String path) throws IOException, FTPException {
        if (!ftp.changeWorkingDirectory(path)) {
            throw refused();
        }
    }

    /**
     * ftp4j accepts a null listener here; this stub calls it at once and throws
     * NullPointerException.
     */
    public void download(String remoteFileName, File localFile, FTPDataTransferListener listener)
            throws IOException, FTPException, FTPDataTransferException, FTPAbortedException {
        InputStream in = ftp.retrieveFileStream(remoteFileName);
        if (in == null) {
            throw refused();
        }
        listener.started();
        try (InputStream data = in; OutputStream out = new FileOutputStream(localFile)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = data.read(buffer)) > 0) {
                out.write(buffer, 0, length);
                listener.transferred(length);
            }
        } catch (IOException e) {
            listener.failed();
            throw new FTPDataTransferException(e);
        }
        if (!ftp.completePendingCommand()) {
            listener.aborted();
            throw new FTPAbortedException(ftp.getReplyString());
        }
        listener.completed();
    }

    public void upload(File file) throws IOException, FTPException {
        try (InputStream in = new FileInputStream(file)) {
            if (!ftp.storeFile(file.getName(), in)) {
                throw refused();
            }
        }
    }

    private FTPException refused() {
        return new FTPException(ftp.getReplyString());
    }
}
