/*
 * Checks data-layer rules without any screens: how DataManager splits voucher names on "|", keeps
 * its cache when an answer arrives empty, and reports once whether the main data loaded. It also
 * checks what JsonParser reads from product, voucher and upload answers, and the codes and
 * messages that ApiMethods passes on when the service refuses a request. Tests that need the
 * service to be unreachable point the app at port 1 and restore the server's port in a finally
 * block.
 */
package com.quavavex.imagena;

import com.quavavex.imagena.activities.LoginActivity;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.beans.ProductoCopia;
import com.quavavex.imagena.beans.User;
import com.quavavex.imagena.beans.Voucher;
import com.quavavex.imagena.database.DatabaseManager;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.interfaces.onDataLoaded;
import com.quavavex.imagena.service.ApiMethods;
import com.quavavex.imagena.service.JsonParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Rules of the data layer and the service's refusals as ApiMethods reports them. */
public class DataRulesTest extends AppTestBase {

	/**
	 * Builds a voucher with only a name and a description; all other fields keep their defaults.
	 */
	private static Voucher voucher(String nombre, String nombreDesc) {
		Voucher v = new Voucher();
		v.setNombre(nombre);
		v.setNombreDesc(nombreDesc);
		return v;
	}

	@Test
	public void splitNameAndDescriptionOnBar() {
		// Three cases: a name with text after the "|", a name with no "|", and a name ending in
		// "|", whose empty part after the bar does not replace the description already set.
		ArrayList<Voucher> list = new ArrayList<>(Arrays.asList(voucher("Promo|2x1", null), voucher("Promo", "antes"), voucher("Promo|", "antes")));
		DataManager.getInstance().splitNameAndDescription(list);
		assertEquals("Promo", list.get(0).getNombre());
		assertEquals("2x1", list.get(0).getNombreDesc());
		assertEquals("Promo", list.get(1).getNombre()); // no "|": left as it is
		assertEquals("antes", list.get(1).getNombreDesc());
		assertEquals("Promo", list.get(2).getNombre()); // trailing "|": description kept
		assertEquals("antes", list.get(2).getNombreDesc());
	}

	@Test
	public void emptyAnswerKeepsTheCache() {
		loadCatalogue();
		// A successful answer with empty lists leaves the 3 cached products and 3 cached vouchers
		// in place instead of clearing them.
		DataManager.getInstance().refreshDataFromWS("{\"codigo\":200,\"productos\":[],\"vouchers\":[]}");
		assertEquals(3, DatabaseManager.getInstance().readProductCopia().size());
		assertEquals(3, DatabaseManager.getInstance().readProductVoucher().size());
	}

	@Test
	public void loadMainDataReportsOnceWhetherBothTablesAreFilled() {
		List<Boolean> heard = new ArrayList<>();
		onDataLoaded listener = new onDataLoaded() {
			@Override
			public void onMainDataLoaded(boolean result) {
				heard.add(result);
			}

			@Override
			public void onError() {
			}
		};
		// Nothing listens on port 1, so every call to the service fails.
		pointAppAt(1);
		try {
			DataManager.getInstance().LoadMainData(listener); // nothing cached, service down
		} finally {
			// Restored in finally so that a failing call cannot leave the rest of the test pointed
			// at the dead port.
			pointAppAt(server.getPort());
		}
		// The call completes before returning, and the listener hears a single false, not a false
		// per table.
		assertEquals("[false]", heard.toString());
		heard.clear();
		DataManager.getInstance().LoadMainData(listener); // first launch: the service fills both
		assertEquals("[true]", heard.toString());
	}

	@Test
	public void jsonParserReadsProductsVouchersAndUploadAnswers() {
		// One product and one voucher, given every field the parser reads.
		String json = "{\"productos\":[{\"id\":4,\"nombre\":\"Copia 9x13\",\"descripcion\":\"d\",\"precio\":1.5,\"orden\":2,"
				+ "\"tipoPapel\":\"Mate\",\"pixelVerticalMin\":10,\"pixelHorizontalMin\":11,\"pixelVerticalRecomendado\":12,"
				+ "\"pixelHorizontalRecomendado\":13,\"imagen\":\"http://x/c.png\"}],"
				+ "\"vouchers\":[{\"id\":7,\"nombre\":\"V|corta\",\"descripcion\":\"larga\",\"precio\":9.9,\"orden\":3,\"tipoProducto\":\"voucher\","
				+ "\"productoDestacado\":\"s\",\"imagen\":\"http://x/i.png\",\"imagenMiniatura\":\"http://x/m.png\",\"imagenSlider\":\"http://x/s.png\"}]}";
		ProductoCopia p = JsonParser.getProductosFromJson(json).get(0);
		assertEquals(4, p.getId());
		assertEquals("Copia 9x13", p.getNombre());
		assertEquals(1.5, p.getPrecio(), 0);
		assertEquals("Mate", p.getTipoPapel());
		assertEquals(13, p.getPixelHorizontalRecomendado());
		assertEquals("http://x/c.png", p.getImagen());
		Voucher v = JsonParser.getVouchersFromJson(json).get(0);
		assertEquals(7, v.getId());
		// The parser keeps the "|" in the name; splitting it is left to
		// DataManager.splitNameAndDescription.
		assertEquals("V|corta", v.getNombre());
		assertEquals('s', v.getProductoDestacado());
		assertEquals(9.9, v.getPrecio(), 0);
		assertEquals("http://x/m.png", v.getImagenMiniatura());
		assertEquals("http://x/s.png", v.getImagenSlider());
		assertEquals(12, JsonParser.getResultOfPhotoUpload("{\"codigo\":200,\"idPhoto\":12}").getIdPhoto());
		// A refusal carries no idPhoto, so the id reads 0.
		assertEquals(0, JsonParser.getResultOfPhotoUpload("{\"codigo\":110,\"mensaje\":\"La suma de control no coincide\"}").getIdPhoto());
	}

	@Test
	public void serviceRefusalsReachTheCallers() {
		assertFalse(ApiMethods.validateToken("desconocido"));
		Voucher v = voucher("Voucher 50 copias", null);
		v.setId(21);
		v.setAmount(1);
		// An unknown token is refused with 103 before the voucher is looked at.
		assertEquals(103, ApiMethods.connectAndCreateCartJson("desconocido", v));

		User user = logIn();
		Photo never = new Photo();
		never.setImagenaId(999999);
		never.setAmount(1);
		never.setProductId(1);
		never.setCartItem("Copia 10x15");
		// Photo id 999999 was never given out by the service, which refuses the cart with 117.
		assertEquals(117, ApiMethods.connectAndCreateCartJson(user.getToken(), new ArrayList<>(Arrays.asList(never))));

		assertNull(ApiMethods.login(user.getEmail(), "otra"));
		// A refused login returns null and leaves the service's code and message in
		// LoginActivity's static fields.
		assertEquals(104, LoginActivity.errorCode);
		assertEquals("Usuario o contraseña incorrectos", LoginActivity.errorMessage);
		pointAppAt(1);
		try {
			assertNull(ApiMethods.login(user.getEmail(), "clave1"));
			// When the service cannot be reached, errorCode is 0 because no answer came back.
			assertEquals(0, LoginActivity.errorCode);
		} finally {
			pointAppAt(server.getPort());
		}
	}
}
