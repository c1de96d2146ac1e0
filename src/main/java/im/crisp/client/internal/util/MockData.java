package im.crisp.client.internal.util;

/**
 * Scenarios of the demo conversation; SHOW only resets the compose state.
 */
public final class MockData {

    public enum Scenario {
        SHOW,
        MOCK_SCENARIO_HELLO,
        MOCK_SCENARIO_REFUND,
        MOCK_SCENARIO_EXAMPLES
    }
}
