/*
 * Stores one saved server on the client as a directory under parentDir named by the display name,
 * holding the labeled public key file, port.txt and host.conf. save writes all three, and load and
 * loadHostsInDir read them back, so the display name doubles as the on-disk identity. Renaming is
 * done by deleting the old directory's files, recomputing paths and saving again.
 */
package net.alvono.adminbuddy.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import net.alvono.core.crypto.persist.LabeledPublicKey;
import net.alvono.core.io.LFSeparatedFile;

public class Host {

    /**
     * All paths derive from parentDir and displayName; setupFiles must be rerun whenever either
     * changes.
     */
    private File parentDir, hostDir, configFile, portFile;
    private LabeledPublicKey lpk;
    private String displayName;
    private Properties config;
    private int port;

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Used only by load, which fills every field itself.
     */
    private Host() {
    }
    
    public Host(File parentDir, String hostName, String displayName) {
        this.parentDir = parentDir;
        this.displayName = displayName;
        this.lpk = new LabeledPublicKey(hostName);
        this.config = new Properties();

        setupFiles();
        
        // Default port 11130, matching the server plugin's default.
        this.port = 11130;
    }

    public Host(File parentDir, String hostName, String displayName, PublicKey cachedKey) {
        this.parentDir = parentDir;
        this.displayName = displayName;
        this.lpk = new LabeledPublicKey(hostName, cachedKey);
        this.config = new Properties();

        setupFiles();
        
        this.port = 11130;
    }

    public File getHostDir() {
        return hostDir;
    }

    public void setHostname(String hostname) {
        lpk.setLabel(hostname);
    }

    public File getConfigFile() {
        return configFile;
    }

    public File getParentDir() {
        return parentDir;
    }

    public String getDisplayName() {
        return displayName;
    }

    private void setDisplayName(String displayName) {
        this.displayName = displayName;
        setupFiles();
    }

    /**
     * Deletes the files under the old name first; the new directory is created by save.
     */
    public void changeDisplayName(String displayName) throws IOException {
        delete();
        setDisplayName(displayName);
        save();
    }

    public PublicKey getCachedKey() {
        return lpk.getPubkey();
    }

    public void setCachedKey(PublicKey cachedKey) {
        lpk.setPubkey(cachedKey);
    }

    public Properties getConfig() {
        return config;
    }

    public void setConfig(Properties config) {
        this.config = config;
    }

    public String getHostName() {
        return lpk.getLabel();
    }

    public LabeledPublicKey getLpk() {
        return lpk;
    }

    public void save() throws IOException {
        if (!hostDir.exists()) {
            hostDir.mkdirs();
        }

        lpk.writeToFileInDir(hostDir);

        // A one-line list holding the port in decimal, for example "11130" for 11130.
        LFSeparatedFile.writeLinesToFile(new LinkedList<String>() {
            {
                add(port + "");
            }
        }, portFile);

        if (!configFile.exists()) {
            configFile.createNewFile();
        }

        try (FileOutputStream fos = new FileOutputStream(configFile)) {
            config.store(fos, "Host-specific config settings for AdminBuddy");
        }
    }

    public static Host load(File parentDir, String displayName) throws IOException {
        Host h = new Host();
        h.displayName = displayName;
        h.parentDir = parentDir;
        h.setupFiles();

        h.config = new Properties();

        // Only the first key found in the directory is used; an empty directory makes get(0)
        // throw.
        h.lpk = LabeledPublicKey.loadKeysInDir(h.hostDir).get(0);
        
        // Reads the single line that save wrote and parses it as the port.
        h.port = Integer.parseInt(LFSeparatedFile.getLinesFromFile(h.portFile).get(0));

        try (FileInputStream fis = new FileInputStream(h.getConfigFile())) {
            h.config.load(fis);
        }

        return h;
    }

    public static List<Host> loadHostsInDir(File hostsDir) throws IOException {
        List<Host> ret = new ArrayList<>();
        // Each entry in hostsDir is treated as a host display name; one unreadable host throws and
        // aborts the whole load.
        for (String displayName : hostsDir.list()) {
            ret.add(Host.load(hostsDir, displayName));
        }
        return ret;
    }

    public void delete() {
        configFile.delete();
        for(File f : hostDir.listFiles())
            if(f.getName().endsWith(lpk.getExtension()))
                f.delete();
        
        portFile.delete();
        
        hostDir.delete();
    }

    @Override
    public String toString() {
        return displayName;
    }

    private void setupFiles() {
        hostDir = new File(parentDir, displayName);
        configFile = new File(hostDir, "host.conf");
        portFile = new File(hostDir, "port.txt");
    }
}
