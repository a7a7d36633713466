package util;

/**
 * Checks a Taiwan company tax id (統一編號): eight digits, weighted 1,2,1,2,1,2,4,1. The digits
 * of each product are added up, and the total must be a multiple of 5 (ids issued before 2023
 * are all multiples of 10). Where the seventh digit is 7, its product 28 counts as 10 or as 1,
 * so a total one short of a multiple of 5 passes too.
 */
public final class IdValidator {

    private static final int[] WEIGHTS = {1, 2, 1, 2, 1, 2, 4, 1};

    private IdValidator() {
    }

    public static boolean isValidTaxId(String taxId) {
        if (taxId == null || !taxId.matches("\\d{8}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            int product = (taxId.charAt(i) - '0') * WEIGHTS[i];
            sum += product / 10 + product % 10;
        }
        return sum % 5 == 0 || (taxId.charAt(6) == '7' && (sum + 1) % 5 == 0);
    }
}
