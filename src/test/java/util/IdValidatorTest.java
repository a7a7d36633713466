package util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdValidatorTest {

  @Test
  public void acceptsIdsWhoseWeightedDigitSumPasses() {
    assertTrue(IdValidator.isValidTaxId("04595257")); // sum 40
    assertTrue(IdValidator.isValidTaxId("10458570")); // sum 25: a multiple of 5 since 2023
    assertTrue(IdValidator.isValidTaxId("10458574")); // 7th digit 7: sum 29 counts as 30
  }

  @Test
  public void refusesWrongChecksumsAndShapes() {
    assertFalse(IdValidator.isValidTaxId("04595258")); // sum 41
    assertFalse(IdValidator.isValidTaxId("22222275")); // 7th digit 7, but neither 33 nor 34 passes
    assertFalse(IdValidator.isValidTaxId("0459525"));
    assertFalse(IdValidator.isValidTaxId("0459525a"));
  }
}
