package com.teltatro.alley.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import json.JsonParser;

/** Server bodies parsed as the screens and callbacks parse them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResponseParsingTest {

  private static final String STORE_PREPAY = "{\"status\":\"200\",\"message\":\"\",\"items\":[{"
      + "\"storeId\":\"88\",\"storeName\":\"巷口咖啡\",\"memberPrepayMoney\":120,\"prepayScheme\":[{"
      + "\"prepayId\":\"p1\",\"money\":1000,\"giveaway\":100,\"salePrice\":1000,\"discount\":0,"
      + "\"buyLimit\":2,\"totalValue\":1100,\"paymentNote\":\"\",\"giveawayExpireDate\":\"2027-01-31\","
      + "\"gift\":[{\"name\":\"拿鐵\",\"number\":\"2\",\"price\":\"90\"}],"
      + "\"paymentMethod\":[{\"paymentMethodId\":3,\"name\":\"信用卡\",\"icon\":\"\"}],"
      + "\"store\":{\"storeId\":\"88\",\"storeName\":\"巷口咖啡\",\"storeImage\":\"\"}}]}]}";

  @Test
  public void storePrepayListCarriesItsKotlinSchemesThroughAParcel() {
    // as StorePrepayActivity and UsePrepayActivity parse it
    StorePrepayResponse response = new JsonParser().fromJson(STORE_PREPAY, StorePrepayResponse.class);

    assertEquals("200", response.getStatus());
    StorePrepay store = response.getItems().get(0);
    assertEquals(120, store.getMemberPrepayMoney());
    Prepay prepay = store.getPrepayScheme().get(0);
    assertEquals(1100, prepay.getTotalValue());
    assertEquals("拿鐵", prepay.getGift().get(0).getName());
    assertEquals(3, prepay.getPaymentMethod().get(0).getPaymentMethodId());
    assertNull(prepay.getPaymentMethod().get(0).getNote());

    // a scheme goes to the card payment screen as a Parcelable; its gifts and methods as Serializable
    Parcel parcel = Parcel.obtain();
    prepay.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    Prepay copy = Prepay.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    assertEquals("p1", copy.getPrepayId());
    assertEquals("巷口咖啡", copy.getStore().getStoreName());
    assertEquals("2", copy.getGift().get(0).getNumber());
    assertEquals("信用卡", copy.getPaymentMethod().get(0).getName());
  }

  @Test
  public void memberInfoIsReadAndAnErrorStatusComesAsNumberText() {
    // as MemberInfoCallback parses it
    String body = "{\"status\":\"200\",\"message\":\"\",\"items\":[{\"memberId\":\"m7\",\"name\":\"王小明\","
        + "\"phone\":\"0912345678\",\"money\":\"350\",\"isVip\":\"1\",\"enablePayPasswd\":1,"
        + "\"numberOfLoveStore\":4,\"alerts\":{\"order\":{\"alert\":\"1\",\"tips\":\"2\"}}}]}";
    MemberInfoResponse ok = new JsonParser().fromJson(body, MemberInfoResponse.class);
    MemberInfo info = ok.getItems().get(0);
    assertEquals("0912345678", info.getPhone());
    assertEquals("350", info.getMoney());
    assertTrue(info.isVip());
    assertEquals(1, info.getEnablePayPasswd());
    assertEquals(4, info.getNumberOfLoveStore());
    assertNotNull(info.getAlerts().getOrder());

    // an expired login: the callback compares Integer.valueOf(status) with 4022
    MemberInfoResponse expired = new JsonParser().parse("{\"status\":4022,\"message\":\"請重新登入\"}",
        MemberInfoResponse.class);
    assertEquals(4022, (int) Integer.valueOf(expired.getStatus()));
    assertEquals("請重新登入", expired.getMessage());
  }
}
