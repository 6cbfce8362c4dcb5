package cc.seltetec;

/**
 * Inherits SeltetecAdAdapter unchanged and declares no members of its own.
 */
public class SeltetecInMobiAdapter extends SeltetecAdAdapter {

}
