/*
 * Decides whether to stop retrying after an error: certain ApiError codes stop at once, and any
 * other error stops once failures have gone on for 60,000 ms.
 */
package tv.drarezo.player;

final class StatusPolicy {
    static boolean denied(Exception error) {
        // An exception that is not an ApiError never counts as a denial, so only the time limit
        // can stop it.
        if (!(error instanceof MainActivity.ApiError)) return false;
        String code = ((MainActivity.ApiError) error).code;
        return code.equals("Session expired") || code.equals("Session replaced")
                || code.equals("Trial ended") || code.equals("Verification required")
                || code.equals("Inactive") || code.equals("Outside paid period")
                || code.equals("Not assigned");
    }

    /** Stops on an explicit denial or once failures have lasted a minute. */
    static boolean stop(Exception error, long firstFailureAt, long now) {
        // For example, with firstFailureAt 10_000, a now of 69_999 keeps going and a now of 70_000
        // stops.
        return denied(error) || now - firstFailureAt >= 60_000;
    }
}
