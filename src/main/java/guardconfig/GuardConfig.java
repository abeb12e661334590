package guardconfig;

/**
 * The DNS guard config that RoundChecker fetches.
 */
public class GuardConfig {
}
