/*
 * Runs a local HTTP or HTTPS server on the loopback address and controls it from a system tray
 * menu. main initializes the utilities and properties, starts the server, then builds the tray;
 * any startup exception is logged and the process exits. The tray's start, stop and properties
 * items restart the server by reloading properties, reapplying proxy settings and creating a fresh
 * server. The static SERVER, the serverRun flag and the menu items are shared by all these paths,
 * and the tooltip is rebuilt after each state change so it reports the current state.
 */
package kz.obmerex.signservice;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import kz.obmerex.signservice.fabric.GuiFormFabric;
import kz.obmerex.signservice.gui.Parameters;
import kz.obmerex.signservice.gui.utilities.GuiUtilities;
import kz.obmerex.signservice.handlers.HashRequestHandler;
import kz.obmerex.signservice.handlers.JSReturner;
import kz.obmerex.signservice.handlers.ShowParamsHandler;
import kz.obmerex.signservice.handlers.SignHandler;
import kz.obmerex.signservice.util.ConnectionUtil;
import kz.obmerex.signservice.util.HttpUtil;
import kz.obmerex.signservice.util.JarResources;
import kz.obmerex.signservice.util.PropertyUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignService {

    /**
     * Shown in the tray tooltip through getVersion and returned by getAppVersion.
     */
    private static final String APP_VERSION = "v.24";

    static private final Logger LOGGER = LoggerFactory.getLogger("kz.obmerex.signservice");

    static private final String TRAY_ICON = "/Sign32.png";
    static private final String TRAY_ICON_DIS = "/Sign32_dis.png";
    /**
     * Replaced by a new server on every start; stopping leaves the old reference in place.
     */
    static private HttpServer SERVER;
    static private TrayIcon trayIcon;

    static private MenuItem startMenu;
    static private MenuItem stopMenu;
    static private MenuItem propertyMenu;
    static private MenuItem exitMenu;
    static private Image image;
    static private Image disabledImage;
    /**
     * True between a successful start and a stop; getVersion reads it to choose the running or
     * stopped label.
     */
    static private Boolean serverRun = false;
    /**
     * Cached in init from GuiFormFabric, which caches it as well, so setLang relabels with the
     * bundle loaded at startup.
     */
    static private ResourceBundle bundle;

    public static void main(String[] args) {
        try {
            // Order matters: properties must be loaded before the server reads its port, and the
            // tray is built only after the server has started.
            init();
            startWebService();
            setTray();
        } catch (Exception e) {
            // A failure in any of the three steps ends the process.
            LOGGER.error("Error on starting service", e);
            System.exit(0);
        }
    }

    private static void init() throws IOException {
        HttpUtil.init();
        JarResources.init();
        // PropertyUtil must be ready before propertyInit and getBundle, which reads the lang
        // property.
        PropertyUtil.init();
        propertyInit();
        bundle = GuiFormFabric.getBundle();
    }

    private static void propertyInit() {
        String proxyPort = PropertyUtil.getProxyPort();
        String proxyHost = PropertyUtil.getProxyHost();
        Boolean useProxy = PropertyUtil.useProxy();
        String authLogin = PropertyUtil.getAuthLogin();
        String authPass = PropertyUtil.getAuthPassword();
        Boolean useNTLM = PropertyUtil.useNTLM();
        // Pushes the current proxy and authentication settings into ConnectionUtil; this runs
        // again on each restart after the properties are reloaded.
        ConnectionUtil.init(useProxy, proxyHost, proxyPort, authLogin, authPass, useNTLM);
    }

    private static void startMenuActionPerformed() {
        LOGGER.info("Starting service");
        try {
            // Reloading first lets a changed port, protocol or proxy take effect on the new
            // server.
            PropertyUtil.reLoadProperty();
            propertyInit();
            startWebService();
            // Reached only if the server started; on an exception the icon and menu states stay as
            // they were and the error is only logged.
            trayIcon.setImage(image);
            // Built after startWebService, so serverRun is already true and the tooltip says
            // running.
            trayIcon.setToolTip(getVersion());
            startMenu.setEnabled(false);
            stopMenu.setEnabled(true);
        } catch (Exception e1) {
            LOGGER.error("Error on starting service", e1);
        }
    }

    private static void stopMenuActionPerformed() {
        LOGGER.info("Stoping service");
        stopWebService();
        trayIcon.setImage(disabledImage);
        // stopWebService has cleared serverRun, so the tooltip now reports stopped.
        trayIcon.setToolTip(getVersion());
        startMenu.setEnabled(true);
        stopMenu.setEnabled(false);
    }

    /**
     * Requires setTray to have created the menu items, which happens only when the system tray is
     * supported.
     */
    public static void setLang() {
        startMenu.setLabel(bundle.getString("Service.mainMenu.runService"));
        stopMenu.setLabel(bundle.getString("Service.mainMenu.stopService"));
        propertyMenu.setLabel(bundle.getString("Service.mainMenu.properties"));
        exitMenu.setLabel(bundle.getString("Service.mainMenu.exit"));
    }

    private static void setTray() {
        // Without tray support the server keeps running, but no menu exists to stop or reconfigure
        // it.
        if (SystemTray.isSupported()) {
            LOGGER.info("Systemm Tray is supported");
            final SystemTray tray = SystemTray.getSystemTray();
            image = createImage(TRAY_ICON);
            disabledImage = createImage(TRAY_ICON_DIS);
            if (image == null) LOGGER.error("image not found");

            trayIcon = new TrayIcon(image, getVersion());

            startMenu = new MenuItem(bundle.getString("Service.mainMenu.runService"));
            stopMenu = new MenuItem(bundle.getString("Service.mainMenu.stopService"));
            propertyMenu = new MenuItem(bundle.getString("Service.mainMenu.properties"));
            exitMenu = new MenuItem(bundle.getString("Service.mainMenu.exit"));

            PopupMenu popupMenu = new PopupMenu();
            popupMenu.add(startMenu);
            popupMenu.add(stopMenu);
            popupMenu.addSeparator();
            popupMenu.add(propertyMenu);
            popupMenu.addSeparator();
            popupMenu.add(exitMenu);

            trayIcon.setPopupMenu(popupMenu);
            trayIcon.setImageAutoSize(true);
            try {
                tray.add(trayIcon);
            } catch (AWTException e) {
                LOGGER.error("ADD TRAY ICON ERROR", e);
            }

            exitMenu.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    LOGGER.info("GOOD BAY!!");
                    // Stops the server and removes the icon before the JVM exits.
                    stopWebService();
                    tray.remove(trayIcon);
                    System.exit(0);
                }
            });
            // The server is already running when the tray is built, so only Stop starts enabled.
            startMenu.setEnabled(false);
            startMenu.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    startMenuActionPerformed();
                }
            });
            stopMenu.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    stopMenuActionPerformed();
                }
            });
            propertyMenu.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    LOGGER.info("Open service property");
                    Parameters paramDialog = GuiFormFabric.getParameters();
                    // Once setVisible returns, the dialog reports whether parameters were saved;
                    // only then, and only if the user confirms, is the server restarted.
                    paramDialog.setVisible(true);
                    if (paramDialog.isParamsSaved() && GuiUtilities.confirmRestart()) {
                        // Stop then start, so the start path reloads the saved properties and
                        // binds a new server.
                        stopMenuActionPerformed();
                        startMenuActionPerformed();
                    }
                }
            });
        } else {
            LOGGER.info("System tray is not supported");
        }
    }

    private static void startWebService() throws IOException, KeyStoreException, CertificateException, UnrecoverableKeyException, KeyManagementException, NoSuchAlgorithmException {

        LOGGER.info("Запускаем сервис");
        // Binds only to the loopback interface, so the service is reachable only from this
        // machine, on the port read from properties.
        InetSocketAddress inetSocketAddress = new InetSocketAddress(InetAddress.getLoopbackAddress(), PropertyUtil.getPort());


        if (PropertyUtil.useHttp()) {
            LOGGER.info("Запускаем по http");
            // A backlog of 0 asks for the system default queue length.
            SERVER = HttpServer.create(inetSocketAddress, 0);
        } else {
            LOGGER.info("Запускаем по https");
            //create HTTPS server

            SERVER = HttpsServer.create(inetSocketAddress, 0);
            //configure the SSL context
            SSLContext sslContext = SSLContext.getInstance("TLS");
            //initialize the keystore
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // Loads a JKS keystore bundled on the classpath; the same password unlocks the store
            // here and its key in the key manager below.
            keyStore.load(SignService.class.getClassLoader().getResourceAsStream("keystore.jks"), "KEYSTORE_PASSWORD".toCharArray());

            //set up the key manager factory
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // These key managers are the only custom part of the TLS context, which is then
            // initialized with null trust managers and null randomness, selecting the defaults.
            keyManagerFactory.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
            //set up the TLS context

            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            //set up the config for the http server
            HttpsConfigurator configurator = new HttpsConfigurator(sslContext);
            ((HttpsServer) SERVER).setHttpsConfigurator(configurator);


        }

        // Each path prefix goes to its own handler; the server routes a request to the longest
        // registered prefix that matches.
        SERVER.createContext("/js/").setHandler(new JSReturner());
        SERVER.createContext("/signRequestHanlder/").setHandler(new SignHandler());
        SERVER.createContext("/showparams/").setHandler(new ShowParamsHandler());
        SERVER.createContext("/hashService/").setHandler(new HashRequestHandler());
        // A cached pool lets requests run concurrently, creating threads as needed and reusing
        // idle ones.
        Executor executor = Executors.newCachedThreadPool();
        SERVER.setExecutor(executor);
        SERVER.start();
        // Set only after start succeeds, so a failed start leaves the flag false.
        serverRun = true;
        LOGGER.info("Server started on port " + PropertyUtil.getPort());
    }

    private static void stopWebService() {
        LOGGER.info("Останавливаем сервис");
        // Waits at most two seconds for in-progress exchanges to finish, then closes the listener.
        SERVER.stop(2);
        serverRun = false;
        LOGGER.info("Сервер остановлен");
    }

    private static String getVersion() {
        StringBuilder sb = new StringBuilder();
        // For example, on port 8080 while running this yields Sign Workarround v.24 (port 8080
        // followed by the localized running text and a closing parenthesis.
        sb.append("Sign Workarround ").append(getAppVersion());
        sb.append(" (port ").append(PropertyUtil.getPort()).append(" ");
        if (serverRun) {
            sb.append(GuiFormFabric.getBundle().getString("Service.running"));
        } else {
            sb.append(GuiFormFabric.getBundle().getString("Service.stopped"));
        }
        sb.append(")");
        return sb.toString();
    }

    //Load an image from the classpath
    private static Image createImage(String path) {
        // The leading slash makes the lookup start at the classpath root.
        return Toolkit.getDefaultToolkit().getImage(SignService.class.getResource(path));
    }

    public static String getAppVersion() {
        return APP_VERSION;
    }

}
