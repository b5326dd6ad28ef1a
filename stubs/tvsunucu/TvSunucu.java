// Stand-in for the server that publishes TvDosya/video.mp4, which is not had here: serves a folder
// over FTP on port 54001 as FTP_USER / FTP_PASSWORD with write permission, through Apache FtpServer.
package tvsunucu;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class TvSunucu {
    private final FtpServer server;

    public TvSunucu(String adres, File klasor) throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(adres);
        listener.setPort(54001);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("FTP_USER");
        user.setPassword("FTP_PASSWORD");
        user.setHomeDirectory(klasor.getAbsolutePath());
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        factory.setFtplets(new HashMap<>());
        server = factory.createServer();
    }

    public void start() throws FtpException {
        server.start();
    }

    public void stop() {
        server.stop();
    }
}
