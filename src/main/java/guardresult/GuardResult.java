package guardresult;

/**
 * A decoded DNS guard result.
 */
public class GuardResult {
}
