/*
 * Static, process-wide store of saved certificate entries, kept as formatted XML through JAXB in
 * certlocation.clf under the working directory. The static initializer loads it once when the
 * class is first used. Entries whose path is no longer an existing file are dropped at that point,
 * and the file is rewritten. Adding or deleting changes the in-memory Certificates object and then
 * rewrites the whole file; a save failure is only logged, so the change holds for the running
 * process but is not persisted.
 */
package kz.obmerex.signservice.gui.obj;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import kz.obmerex.signservice.gui.utilities.KeyUtilities;
import kz.obmerex.signservice.items.Certificates;
import kz.obmerex.signservice.items.ShowCertificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyContainer {
	private static final Logger LOGGER = LoggerFactory.getLogger(KeyContainer.class);
    private static final String FILE_NAME = "certlocation.clf";
    /**
     * Resolved from user.dir at class load, so a later change to that property is not seen.
     */
    private static File file;
    private static Certificates certificates;

    static {
        // Every path through init that returns normally leaves certificates non-null, which the
        // public methods rely on.
        init();
    }

    public static List<ShowCertificate> getCertificates() {
        return certificates.getShowCertificates();
    }

    private static void init() {
        file = new File(System.getProperty("user.dir") + File.separator + FILE_NAME);
        try {
            // No file is created here; the first save creates it.
            if (!file.exists()) {
                certificates = new Certificates();
            } else {
                loadFromFile();               
                checkExistFiles();
            }
        } catch (JAXBException e) {
        	LOGGER.error("INIT error", e);
            // A failed save after loading keeps the loaded list.
            if (certificates == null) {
                certificates = new Certificates();
            }
        }
    }

    /**
     * delete all invalid saved certificates
     * @throws JAXBException
     */
    private static void checkExistFiles() throws JAXBException {
        List<ShowCertificate> showCertificates = certificates.getShowCertificates();
        Boolean save = false;
        // An explicit iterator allows removal during the walk without a
        // ConcurrentModificationException.
        for (Iterator<ShowCertificate> iterator = showCertificates.iterator(); iterator.hasNext();) {
            ShowCertificate certificate = iterator.next();
            if (!checkPath(certificate.getPath())) {
                save = true;
                iterator.remove();
            }
        }
        // The file is rewritten only when at least one stale entry was removed.
        if (save) {
            saveCertificates();
        }
    }

    /**
     * Check exist cert;
     * @param path
     * @return true if the path is an existing file
     */
    private static Boolean checkPath(String path) {
        File checkedFile = new File(path);
        // A directory at the saved path counts as missing, and its entry is dropped.
        if (checkedFile.exists() && checkedFile.isFile()) {
            return true;
        }
        return false;
    }

    /**
     * add certificate
     * @param certificate
     * @param path
     */
    public static void addCertificate(X509Certificate certificate, String path) {
        ShowCertificate showCertificate = KeyUtilities.createShowCertificate(certificate, path);
        addCertificate(showCertificate);
    }

    private static void addCertificate(ShowCertificate item) {
        LOGGER.info("Add selected certificate (" + item.getPath() + ") to list");
        certificates.addCertificate(item);
        try {
            // If this save fails, the item stays listed for this session but is gone after a
            // restart.
            saveCertificates();
        } catch (JAXBException e) {
        	LOGGER.error("save cert list error", e);
        }
    }

    /**
     * delete from list
     */
    public static void deleteCertificate(ShowCertificate item) {
        certificates.delCertificate(item);
        try {
            saveCertificates();
        } catch (JAXBException e) {
        	LOGGER.error("save cert list error", e);
        }
    }

    private static void loadFromFile() throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(Certificates.class);
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        Certificates loaded = (Certificates) unmarshaller.unmarshal(file);
        // Guards against a null unmarshal result so that certificates is never left null.
        if (loaded != null) {
            certificates = loaded;
        } else {
            certificates = new Certificates();
        }
    }

    private static void saveCertificates() throws JAXBException {
    	LOGGER.info("SAVE Certificates");
        JAXBContext jaxbContext = JAXBContext.newInstance(Certificates.class);
        Marshaller marshaller = jaxbContext.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        // Overwrites the whole file with the current in-memory list.
        marshaller.marshal(certificates, file);
    }
}
