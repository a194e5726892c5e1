/*
 * A single-method contract implemented by each signing strategy.
 */
package kz.obmerex.signservice.items.Signers;

import kz.obmerex.signservice.items.RequestItem;

public interface Signer {

    /**
     * Reads the item's sign data and extracted payload, then writes its outputs into
     * getSignResult.
     */
    void sign(RequestItem requestItem) throws Exception;

}
