package printer.bxl;

/**
 * Holder for the printer's last status; BxlService keeps one per service.
 */
public class StatusHolder {
}
