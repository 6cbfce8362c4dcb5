package cc.seltetec;

/**
 * Common base type for the ad adapters; SeltetecInMobiAdapter extends it.
 */
public class SeltetecAdAdapter {

}
