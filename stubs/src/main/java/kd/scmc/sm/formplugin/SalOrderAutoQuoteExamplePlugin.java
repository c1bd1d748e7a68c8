/* Stand-in for the sales app (scmc sm): the sales app hands in its own subclass of AbstractAutoQuotePlugin for its
   sales order form; this is one short example of it, registered on the stand-in sm_salorder form. */
package kd.scmc.sm.formplugin;

import kd.mpscmm.msbd.formplugin.AbstractAutoQuotePlugin;

public class SalOrderAutoQuoteExamplePlugin extends AbstractAutoQuotePlugin {

    @Override
    protected String getMainOrgKey() {
        return "org";
    }

    @Override
    protected String getQuoteBillEntryNumber() {
        return "billentry";
    }
}
