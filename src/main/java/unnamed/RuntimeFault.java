/*
 * A fault that places its five arguments and a fixed type tag into the numbered params read by
 * Fault, and reports itself at once through FaultReporter.
 */
package unnamed;

/**
 * Class of runtime fault
 */
public class RuntimeFault extends Fault {
    private RuntimeFault(String errorSubCode, String reason, String moduleVersion,
                         String osVersion, String brandType) {
        this.params.put(0, "RuntimeFault");
        this.params.put(2, reason);
        this.params.put(6, errorSubCode);
        this.params.put(7, moduleVersion);
        this.params.put(9, osVersion);
        this.params.put(15, brandType);
        // reason and brandType stay out of the summary, so faults differing only in those count as
        // repeats.
        this.summary = errorSubCode + moduleVersion + osVersion;
    }

    public static void report(String errorSubCode, String reason,
                              String moduleVersion, String osVersion, String brandType) {
        FaultReporter.report(new RuntimeFault(errorSubCode, reason, moduleVersion,
                osVersion, brandType));
    }
}
