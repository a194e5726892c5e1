/*
 * Holds a list of ShowCertificate entries that JAXB can marshal as a root element, capped at a
 * size read from PropertyUtil.getCertCount(). addCertificate skips any entry the list already
 * contains by equals, trims the oldest entries and then appends, so the newest entry is always
 * last. The getter creates the list lazily, so every public path sees a non-null list.
 */
package kz.obmerex.signservice.items;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import kz.obmerex.signservice.util.PropertyUtil;

@XmlRootElement
public class Certificates {

    private List<ShowCertificate> showCertificates;

    @XmlElement
    public List<ShowCertificate> getShowCertificates() {
        if (showCertificates == null) {
            showCertificates = new ArrayList<>();
        }
        return showCertificates;
    }

    // Keeps only the last countOfLastItems certificates.
    private void deleteFirstCertificates(int countOfLastItems) {

        int size = showCertificates.size();
        if (countOfLastItems >= size) {
            return;
        }
        int from = size - countOfLastItems;

        // Removing the single head element keeps the same list object, while larger trims replace
        // it with a subList view of the tail. For example, size 7 and countOfLastItems 4 give from
        // = 3, leaving elements 3 to 6.
        if (from == 1) {
            showCertificates.remove(0);
        } else {
            showCertificates = showCertificates.subList(from, size);
        }
    }

    public void addCertificate(ShowCertificate certificate) {
        // Calling the getter first guarantees showCertificates is non-null before
        // deleteFirstCertificates reads its size. Trimming to certCount - 1 leaves room for the
        // new entry: with a count of 5 and 5 stored entries, the first one is dropped and the list
        // ends at 5 again.
        if (!getShowCertificates().contains(certificate)) {
            int certCount = PropertyUtil.getCertCount();
            deleteFirstCertificates(certCount - 1);
            showCertificates.add(certificate);
        }
    }

    public void delCertificate(ShowCertificate certificate) {
        getShowCertificates().remove(certificate);
    }
}
