/*
 * Bukkit plugin entry point for the server side of AdminBuddy, running a key-authenticated daemon
 * next to the game server. On enable it prepares the data folder, loads the server RSA key pair or
 * generates one, reads authorized client keys and the key-to-username mappings, then builds the
 * daemon, commands and event listener around it before starting it. The daemon must exist before
 * commands and the listener are registered, because both are handed the daemon or its core. On
 * disable it stops the daemon and writes the mappings and server keys back to disk, so freshly
 * generated keys reach disk only at that point.
 */
package net.alvono.adminbuddy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import net.alvono.adminbuddy.command.KickClientCommand;
import net.alvono.adminbuddy.command.ListSessionCommand;
import net.alvono.adminbuddy.command.RegisterPubkeyCommand;
import net.alvono.adminbuddy.daemon.AdminBuddyDaemon;
import net.alvono.adminbuddy.listener.AdminBuddyListener;
import net.alvono.core.crypto.Keys;
import net.alvono.core.ebcf.TreeCommandExecutor;
import net.alvono.core.io.LFSeparatedFile;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class AdminBuddyPlugin extends JavaPlugin {
    /**
     * Static file handles assigned in setupFiles; every load and save method reads them, so
     * setupFiles must run first in onEnable.
     */
    private static File PLAYER_KEYS_FILE, SERVER_PUBKEY_FILE, SERVER_PRIVATE_KEY_FILE, AUTH_KEYS_FILE;
    private AdminBuddyDaemon daemon;
    /**
     * One Properties object shared by the daemon, the register command and the load/save methods;
     * it is filled from disk and written back on disable.
     */
    private Properties pubkeyNameMappings;
    
    @Override
    public void onEnable() {
        setupFiles();
        
        pubkeyNameMappings = new Properties();
        KeyPair k = loadServerKeys();
        
        if(k == null) { //no server keys could be loaded or generated
            // Disabling here makes Bukkit call onDisable while daemon is still null, which is why
            // onDisable returns early in that case.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        
        // Port and both key lengths come from config.yml, falling back to the defaults in the
        // getters below.
        daemon = new AdminBuddyDaemon(getPort(), pubkeyNameMappings, k, loadAuthKeys(), getServerKeyLength(), getSessionKeyLength());
        
        // Runs after the daemon is built, so entries are loaded into the same object already
        // handed to it rather than into a fresh one.
        loadPubkeys();
        
        registerCommands();
        
        // The listener is given the daemon's core so game events can be routed into it.
        getServer().getPluginManager().registerEvents(new AdminBuddyListener(daemon.getCore()), this);

        // Started last, once commands and the listener are in place.
        daemon.start();
    }

    @Override
    public void onDisable() {
        //the daemon is never created if enabling failed, so there is nothing to stop or save
        if(daemon == null)
            return;
        try {
            // The daemon is given 1000 as its termination wait limit; a failure is only printed,
            // so the saves below still run.
            daemon.terminate(1000);
        } catch (InterruptedException | IOException ex) {
            System.err.println("Error disabling daemon.");
            ex.printStackTrace(System.err);
        }
        savePubkeys();
        saveServerKeys();
    }
    
    private void registerCommands() {
        // All subcommands of "ab" are dispatched through this one tree executor.
        TreeCommandExecutor tree = new TreeCommandExecutor();
        getCommand("ab").setExecutor(tree);
        tree.add(new RegisterPubkeyCommand(daemon, pubkeyNameMappings));
        tree.add(new ListSessionCommand(daemon.getCore()));
        tree.add(new KickClientCommand(daemon.getCore()));
    }
    
    /**
     * Updates this class's instance of the pubkeys->usernames mapping from file
     */
    private void loadPubkeys() {
        // The file is created empty in setupFiles, so a read failure leaves the mappings empty and
        // the plugin still runs.
        try(FileInputStream fis = new FileInputStream(PLAYER_KEYS_FILE)) {
            pubkeyNameMappings.load(fis);
        } catch (IOException ex) {
            System.err.println("Error reading in pubkeys.");
            ex.printStackTrace(System.err);
        }
    }
    
    private void savePubkeys() {
        try(FileOutputStream fos = new FileOutputStream(PLAYER_KEYS_FILE)) {
            // Rewrites the whole file from the in-memory mappings, including any registered since
            // enable.
            pubkeyNameMappings.store(fos, "Public Keys -> Usernames mappings");
        } catch (IOException ioe) {
            System.err.println("Error saving pubkeys.");
            ioe.printStackTrace(System.err);
        }
    }
    
    private void setupFiles() {
        // Writes the bundled config.yml into the data folder only when none exists yet.
        saveDefaultConfig();
        PLAYER_KEYS_FILE = new File(getDataFolder(), "player_ids_rsa.txt");
        SERVER_PUBKEY_FILE = new File(getDataFolder(), "id_rsa.pub");
        SERVER_PRIVATE_KEY_FILE = new File(getDataFolder(), "id_rsa");
        AUTH_KEYS_FILE = new File(getDataFolder(), "authorized_keys");
        
        // Creates the folder before createNewFile, which fails when the parent directory is
        // missing.
        getDataFolder().mkdirs();
        
        try {
            // Only the two key-list files are created empty; the server key files are written by
            // saveServerKeys.
            if(!PLAYER_KEYS_FILE.exists())
                PLAYER_KEYS_FILE.createNewFile();
            if(!AUTH_KEYS_FILE.exists())
                AUTH_KEYS_FILE.createNewFile(); 
        } catch (IOException ex) {
            System.err.println("Error creating pubkeys file.");
            ex.printStackTrace(System.err);
        }
    }

    private KeyPair loadServerKeys() {
        PrivateKey priv = Keys.loadPrivateKey(SERVER_PRIVATE_KEY_FILE);
        PublicKey pub = Keys.loadPubKey(SERVER_PUBKEY_FILE);
        
        KeyPair pair;
        // If either half is missing or unreadable, both are replaced by a new pair.
        if(priv == null || pub == null) {
            System.err.println("=============================================");
            System.err.println("| UNABLE TO LOAD SERVER KEYS.");
            System.err.println("| A NEW KEY PAIR WILL BE GENERATED.");
            System.err.println("| This may take a couple seconds.");
            System.err.println("| (This is normal behavior on first run.)");
            System.err.println("=============================================");
            
            System.out.println("================KEY GENERATION=============================");
            int maxKeyLength;
            try {
                // Returns Integer.MAX_VALUE when the JCE policy places no limit on RSA.
                maxKeyLength = Cipher.getMaxAllowedKeyLength("RSA");
            } catch (NoSuchAlgorithmException ex) {
                // -1 makes any requested length larger than the limit, so generation is refused
                // below.
                maxKeyLength = -1;
            }
            
            int desiredKeyLength = getServerKeyLength();
            
            System.out.println("| Max RSA key length with current JCE policy: " + maxKeyLength);
            System.out.println("| Requested RSA key length: " + desiredKeyLength);
            // Example: the default 4096 against a policy limit of 2048 takes this branch, returns
            // null, and onEnable disables the plugin.
            if(desiredKeyLength > maxKeyLength) {
                System.out.println("| !!!!!!!!!!!!!!!!!!!!!!ERROR!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                System.out.println("| You requested a longer key than your system can generate!");
                System.out.println("| You need to either shorten your key length, or install the");
                System.out.println("| \"JCE Unlimited Strength Jurisdiction Policy Files\".");
                System.out.println("| (Search for it on the internet! Oracle or OpenJDK should");
                System.out.println("| let you download them.)");
                System.out.println("| !!!!!!!!!!!!!!!!!!!!!!ERROR!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                System.out.println("================GENERATION FAILED!!========================");
                
                pair = null;
            } else {
                System.out.println("| Creating a new RSA key pair with this length.");
                System.out.println("| This may take as much as a minute on slower machines.");
                pair = Keys.newRSAKeyPair(desiredKeyLength);   
                System.out.println("| Key pair generated.");
                System.out.println("================GENERATION COMPLETE========================");
            }
        } else {
            pair = new KeyPair(pub, priv);
        }
        return pair;
    }
    
    private void saveServerKeys() {
        // Reads the pair back from the daemon, so whatever pair it holds, loaded or generated, is
        // what gets stored.
        KeyPair serverKeys = daemon.getServerKeys();
        Keys.storeKey(SERVER_PUBKEY_FILE, serverKeys.getPublic());
        Keys.storeKey(SERVER_PRIVATE_KEY_FILE, serverKeys.getPrivate());
    }

    private static Set<PublicKey> loadAuthKeys() {
        Set<PublicKey> ret = new HashSet<>();
        try {
            // Each line is expected to hold one base64 X.509-encoded public key.
            List<String> lines = LFSeparatedFile.getLinesFromFile(AUTH_KEYS_FILE);
            for(String line : lines) {
                ret.add(Keys.getPublicKeyFromBASE64X509Encoded(line));
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(AdminBuddyPlugin.class.getName()).log(Level.SEVERE, null, ex);
            System.err.println("Error loading public key from auth_keys: " + ex);
        }
        return ret;
    }

    public int getPort() {
        // Default listening port 11130, matching the client's default in Host.
        return getConfig().getInt("server.port", 11130);
    }
    
    public int getServerKeyLength() {
        return getConfig().getInt("server.keyLength", 4096);
    }
    
    public int getSessionKeyLength() {
        // Default session key length 256, read from clients.keyLength.
        return getConfig().getInt("clients.keyLength", 256);
    }
}
