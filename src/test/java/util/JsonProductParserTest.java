package util;

import static org.junit.Assert.assertEquals;

import com.teltatro.alley.data.ListProductResponse;
import com.teltatro.alley.data.Product;

import json.StringJsonReader;
import reader.JsonStringReader;

import org.junit.Test;

public class JsonProductParserTest {

  @Test
  public void detailBodyReadsIntoProductsAndListBodyIntoListProducts() {
    // as CheckOrderActivity reads a product detail
    String detail = "{\"status\":\"200\",\"message\":\"\",\"total\":\"1\",\"items\":[{\"productId\":\"501\","
        + "\"productName\":\"雙人午茶\",\"salePrice\":\"399\",\"profitLevel\":[1,2],"
        + "\"paymentMethod\":[{\"paymentMethodId\":3,\"name\":\"信用卡\"}],"
        + "\"escrow\":{\"bank\":\"第一銀行\",\"taxId\":\"04595257\"}}]}";
    Product product = JsonProductParser.parse(new JsonStringReader(detail), detail)
        .getProductList().getItems().get(0);
    assertEquals("雙人午茶", product.getProductName());
    assertEquals(Integer.valueOf(2), product.getProfitLevel().get(1));
    assertEquals(3, product.getPaymentMethod().get(0).getPaymentMethodId());
    assertEquals("第一銀行", product.getEscrow().getBank());

    // as EventActivity reads a product list
    String list = "{\"status\":\"200\",\"message\":\"\",\"total\":\"2\",\"items\":["
        + "{\"productId\":\"501\",\"productName\":\"雙人午茶\",\"click\":7},{\"productId\":\"502\"}]}";
    ListProductResponse response = (ListProductResponse) JsonProductParser.parse(new StringJsonReader(list), list);
    assertEquals("2", response.getTotal());
    assertEquals(2, response.getItems().size());
    assertEquals("502", response.getItems().get(1).getProductId());
  }
}
