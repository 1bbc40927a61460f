/*
 * Stand-in for the Imagena web service, and for the parts of the Facebook Graph API and the
 * Instagram API that the app reads (albums, photos, /me, recent media).
 * Plain JDK program (com.sun.net.httpserver); no other dependency.
 *
 * Everything is computed from the request and from the server's state: the catalogue file
 * (data/catalogo.txt), the image folders (data/img, data/facebook/<album>, data/instagram), the
 * Facebook profile (data/facebook/perfil.txt) and, in memory, users, tokens, uploads and carts.
 *
 * Command line: java com.quavavex.stubserver.ImagenaStubServer [port [dataDir]]
 *   (defaults 8765 and stubs/server/data). In process: ImagenaStubServer.start(0, dir).getPort().
 */
package com.quavavex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class ImagenaStubServer {

	// Códigos de respuesta del servicio. Los mensajes de error no llevan dígitos, porque la app
	// busca los códigos con contains(..) en el texto de la respuesta de subida.
	static final int OK = 200;
	static final int TOKEN_VENCIDO = 103;
	static final int LOGIN_INCORRECTO = 104;
	static final int USUARIO_EXISTE = 105;
	static final int FALTAN_DATOS = 106;
	static final int CLAVES_DISTINTAS = 107;
	static final int SUBIDA_INCORRECTA = 109;
	static final int CHECKSUM_DISTINTO = 110;
	static final int FALTAN_PARTES = 111;
	static final int PRODUCTO_INEXISTENTE = 112;
	static final int FOTO_INEXISTENTE = 117;

	private final HttpServer server;
	private final File dataDir;

	// Estado en memoria (un solo hilo atiende los pedidos: el ejecutor por defecto del HttpServer).
	private final Map<String, Usuario> usuarios = new HashMap<String, Usuario>(); // por e-mail
	private final Map<String, String> tokens = new HashMap<String, String>(); // token -> e-mail
	private final Map<String, byte[][]> subidas = new HashMap<String, byte[][]>(); // partes de las subidas en curso
	private final Map<Long, String> fotos = new HashMap<Long, String>(); // foto recibida completa -> e-mail del dueño
	private final Map<String, Carrito> carritos = new HashMap<String, Carrito>(); // último carrito por e-mail
	private long proximaFoto = 1;
	private int proximoCarrito = 1;

	static class Usuario {
		String nombre, apellido, email, pass; // pass null: usuario creado desde Facebook
	}

	static class Linea {
		String nombre;
		int fotos, copias;
		double precio;
	}

	static class Carrito {
		int id;
		boolean confirmado;
		List<Linea> lineas = new ArrayList<Linea>();

		double total() {
			double total = 0;
			for (Linea l : lineas) {
				total += l.precio * l.copias;
			}
			return total;
		}
	}

	/** Una línea del catálogo: producto de copia o voucher. */
	static class Item {
		String tipo;
		int id, orden;
		String nombre, descripcion, tipoPapel, tipoProducto, destacado, imagen, miniatura, slider;
		double precio;
		int[] pixeles = new int[4];
	}

	private ImagenaStubServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ws/", ex -> responder(ex, this::servicio));
		server.createContext("/graph/", ex -> responder(ex, this::graph));
		server.createContext("/instagram/", ex -> responder(ex, this::instagram));
		server.createContext("/img/", ex -> responder(ex, e -> imagen(e, new File(dataDir, "img"), ruta(e, "/img/"))));
		server.start();
	}

	/** Arranca el servidor (port 0 = un puerto libre) sirviendo los datos de dataDir. */
	public static ImagenaStubServer start(int port, File dataDir) throws IOException {
		return new ImagenaStubServer(port, dataDir);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
		ImagenaStubServer s = start(port, data);
		System.out.println("Servidor de prueba de Imagena en http://localhost:" + s.getPort() + "/ws/ (datos: " + data.getAbsolutePath() + ")");
	}

	// ***** Despacho *****

	interface Manejador {
		void manejar(HttpExchange ex) throws Exception;
	}

	private void responder(HttpExchange ex, Manejador manejador) {
		try {
			manejador.manejar(ex);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				enviar(ex, 500, "text/plain; charset=utf-8", "Error interno del servidor de prueba".getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/** Web Service de Imagena, bajo /ws/. Todas las respuestas JSON llevan "codigo". */
	private void servicio(HttpExchange ex) throws Exception {
		String ruta = ruta(ex, "/ws/");
		if (ruta.startsWith("callback/")) {
			callback(ex, ruta.substring("callback/".length()));
			return;
		}
		if (ruta.equals("cart")) {
			paginaCarrito(ex);
			return;
		}
		if (ruta.equals("upload")) {
			json(ex, subir(ex));
			return;
		}
		Map<String, List<String>> p = parametros(ex);
		switch (ruta) {
		case "maindata":
			json(ex, datosPrincipales(base(ex)));
			break;
		case "register":
			json(ex, registrar(p));
			break;
		case "login":
			json(ex, login(p));
			break;
		case "facebooklogin":
			json(ex, loginFacebook(p));
			break;
		case "logout":
			json(ex, tokens.remove(uno(p, "token")) != null ? "{\"codigo\":200}" : error(TOKEN_VENCIDO, "Token vencido o desconocido"));
			break;
		case "validatetoken":
			json(ex, tokens.containsKey(uno(p, "token")) ? "{\"codigo\":200}" : error(TOKEN_VENCIDO, "Token vencido o desconocido"));
			break;
		case "createcart":
			json(ex, crearCarrito(p));
			break;
		default:
			enviar(ex, 404, "application/json; charset=utf-8", error(404, "Método desconocido").getBytes(StandardCharsets.UTF_8));
		}
	}

	// ***** Catálogo *****

	/**
	 * Lee data/catalogo.txt: líneas "producto;..." y "voucher;..." separadas por ';' (ver el
	 * archivo); '#' comenta. El orden de las líneas es el orden del catálogo.
	 */
	private List<Item> catalogo() throws IOException {
		List<Item> items = new ArrayList<Item>();
		int orden = 0;
		for (String linea : Files.readAllLines(new File(dataDir, "catalogo.txt").toPath(), StandardCharsets.UTF_8)) {
			linea = linea.trim();
			if (linea.isEmpty() || linea.startsWith("#")) {
				continue;
			}
			String[] c = linea.split(";", -1);
			Item it = new Item();
			it.tipo = c[0];
			it.id = Integer.parseInt(c[1]);
			it.nombre = c[2];
			it.descripcion = c[3];
			it.precio = Double.parseDouble(c[4]);
			it.orden = ++orden;
			if (it.tipo.equals("producto")) {
				it.tipoPapel = c[5];
				for (int i = 0; i < 4; i++) {
					it.pixeles[i] = Integer.parseInt(c[6 + i]);
				}
				it.imagen = c[10];
			} else {
				it.tipoProducto = c[5];
				it.destacado = c[6];
				it.imagen = c[7];
				it.miniatura = c[8];
				it.slider = c[9];
			}
			items.add(it);
		}
		return items;
	}

	private String datosPrincipales(String base) throws IOException {
		StringBuilder productos = new StringBuilder();
		StringBuilder vouchers = new StringBuilder();
		for (Item it : catalogo()) {
			if (it.tipo.equals("producto")) {
				coma(productos).append("{\"id\":").append(it.id).append(",\"nombre\":").append(q(it.nombre))
						.append(",\"descripcion\":").append(q(it.descripcion)).append(",\"precio\":").append(it.precio)
						.append(",\"orden\":").append(it.orden).append(",\"tipoPapel\":").append(q(it.tipoPapel))
						.append(",\"pixelVerticalMin\":").append(it.pixeles[0]).append(",\"pixelHorizontalMin\":").append(it.pixeles[1])
						.append(",\"pixelVerticalRecomendado\":").append(it.pixeles[2]).append(",\"pixelHorizontalRecomendado\":").append(it.pixeles[3])
						.append(",\"imagen\":").append(q(base + "/img/" + it.imagen)).append('}');
			} else {
				coma(vouchers).append("{\"id\":").append(it.id).append(",\"nombre\":").append(q(it.nombre))
						.append(",\"descripcion\":").append(q(it.descripcion)).append(",\"precio\":").append(it.precio)
						.append(",\"orden\":").append(it.orden).append(",\"tipoProducto\":").append(q(it.tipoProducto))
						.append(",\"productoDestacado\":").append(q(it.destacado))
						.append(",\"imagen\":").append(q(base + "/img/" + it.imagen))
						.append(",\"imagenMiniatura\":").append(q(base + "/img/" + it.miniatura))
						.append(",\"imagenSlider\":").append(q(base + "/img/" + it.slider)).append('}');
			}
		}
		return "{\"codigo\":200,\"productos\":[" + productos + "],\"vouchers\":[" + vouchers + "]}";
	}

	// ***** Usuarios y sesiones *****

	private String registrar(Map<String, List<String>> p) {
		String nombre = uno(p, "nombre"), apellido = uno(p, "apellido"), email = uno(p, "email").toLowerCase(Locale.ROOT);
		String pass = uno(p, "pass");
		if (nombre.isEmpty() || apellido.isEmpty() || email.isEmpty() || pass.isEmpty()) {
			return error(FALTAN_DATOS, "Faltan datos");
		}
		if (!pass.equals(uno(p, "passConfirm"))) {
			return error(CLAVES_DISTINTAS, "Las contraseñas no coinciden");
		}
		if (usuarios.containsKey(email)) {
			return error(USUARIO_EXISTE, "El usuario ya existe");
		}
		Usuario u = new Usuario();
		u.nombre = nombre;
		u.apellido = apellido;
		u.email = email;
		u.pass = pass;
		usuarios.put(email, u);
		return sesion(u);
	}

	private String login(Map<String, List<String>> p) {
		Usuario u = usuarios.get(uno(p, "email").toLowerCase(Locale.ROOT));
		if (u == null || u.pass == null || !u.pass.equals(uno(p, "pass"))) {
			return error(LOGIN_INCORRECTO, "Usuario o contraseña incorrectos");
		}
		return sesion(u);
	}

	/** Busca al usuario de Facebook por e-mail; si no existe lo crea (sin contraseña). */
	private String loginFacebook(Map<String, List<String>> p) {
		String email = uno(p, "email").toLowerCase(Locale.ROOT);
		if (email.isEmpty()) {
			return error(FALTAN_DATOS, "Falta el e-mail");
		}
		Usuario u = usuarios.get(email);
		if (u == null) {
			u = new Usuario();
			u.nombre = uno(p, "nombre");
			u.apellido = uno(p, "apellido");
			u.email = email;
			usuarios.put(email, u);
		}
		return sesion(u);
	}

	private String sesion(Usuario u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u.email);
		return "{\"codigo\":200,\"token\":" + q(token) + ",\"nombre\":" + q(u.nombre) + ",\"apellido\":" + q(u.apellido)
				+ ",\"email\":" + q(u.email) + "}";
	}

	// ***** Subida de fotos por partes *****

	/**
	 * Una parte de una foto, en multipart/form-data con los campos name (nombre del archivo),
	 * chunk (índice desde 0), chunks (cantidad), token, checksum (MD5 del archivo completo),
	 * cliente, e imagen (la parte en Base64). La parte 0 empieza una subida nueva; cuando están
	 * todas se arma el archivo y se compara el MD5. Respuestas: {"codigo":200,"idPhoto":N} al
	 * completarse, {"codigo":200,"mensaje":"Parte recibida"} para las partes intermedias, o un error
	 * 103, 109, 110 o 111.
	 */
	private String subir(HttpExchange ex) throws Exception {
		String tipo = ex.getRequestHeaders().getFirst("Content-Type");
		int b = tipo == null ? -1 : tipo.indexOf("boundary=");
		if (b < 0) {
			return error(SUBIDA_INCORRECTA, "Se esperaba multipart/form-data");
		}
		Map<String, String> campos = multipart(leer(ex.getRequestBody()), tipo.substring(b + "boundary=".length()).split(";")[0].replace("\"", "").trim());
		String email = tokens.get(campos.get("token"));
		if (email == null) {
			return error(TOKEN_VENCIDO, "Token vencido o desconocido");
		}
		String nombre = campos.get("name"), checksum = campos.get("checksum"), datos = campos.get("imagen");
		int parte, partes;
		byte[] bytes;
		try {
			parte = Integer.parseInt(campos.get("chunk").trim());
			partes = Integer.parseInt(campos.get("chunks").trim());
			bytes = Base64.getMimeDecoder().decode(datos);
		} catch (RuntimeException e) {
			return error(SUBIDA_INCORRECTA, "Datos de subida incompletos o mal formados");
		}
		if (nombre == null || checksum == null || !checksum.matches("[0-9a-fA-F]{32}") || partes < 1 || parte < 0 || parte >= partes || bytes.length == 0) {
			return error(SUBIDA_INCORRECTA, "Datos de subida incompletos o mal formados");
		}
		String clave = email + "\n" + nombre + "\n" + checksum.toLowerCase(Locale.ROOT);
		byte[][] s = subidas.get(clave);
		if (parte == 0) {
			s = new byte[partes][];
			subidas.put(clave, s);
		} else if (s == null || s.length != partes) {
			return error(FALTAN_PARTES, "Parte fuera de orden: falta el comienzo del archivo");
		}
		s[parte] = bytes;
		ByteArrayOutputStream archivo = new ByteArrayOutputStream();
		for (byte[] p : s) {
			if (p == null) {
				return parte == partes - 1 ? error(FALTAN_PARTES, "Faltan partes del archivo") : "{\"codigo\":200,\"mensaje\":\"Parte recibida\"}";
			}
			archivo.write(p);
		}
		subidas.remove(clave);
		if (!md5(archivo.toByteArray()).equalsIgnoreCase(checksum)) {
			return error(CHECKSUM_DISTINTO, "La suma de control no coincide");
		}
		long id = proximaFoto++;
		fotos.put(id, email);
		return "{\"codigo\":200,\"idPhoto\":" + id + "}";
	}

	/** Campos de un cuerpo multipart (los valores de texto; los archivos aquí van en Base64). */
	private static Map<String, String> multipart(byte[] cuerpo, String boundary) {
		Map<String, String> campos = new HashMap<String, String>();
		String texto = new String(cuerpo, StandardCharsets.ISO_8859_1);
		for (String parte : texto.split("--" + java.util.regex.Pattern.quote(boundary), -1)) {
			int fin = parte.indexOf("\r\n\r\n");
			int n = parte.indexOf("name=\"");
			if (fin < 0 || n < 0 || n > fin) {
				continue; // preámbulo, línea de boundary extra o cierre
			}
			String nombre = parte.substring(n + 6, parte.indexOf('"', n + 6));
			String valor = parte.substring(fin + 4);
			if (valor.endsWith("\r\n")) {
				valor = valor.substring(0, valor.length() - 2);
			}
			campos.put(nombre, valor);
		}
		return campos;
	}

	// ***** Carrito *****

	/**
	 * Crea el carrito del usuario del token, que reemplaza al anterior. Fotos: campos repetidos
	 * foto (id de subida), cantidad (copias), producto (id) e item (nombre del producto, que
	 * manda sobre el id). Voucher: voucher (id), cantidad, y nombre y precio informativos (se usan
	 * los del catálogo).
	 */
	private String crearCarrito(Map<String, List<String>> p) throws IOException {
		String email = tokens.get(uno(p, "token"));
		if (email == null) {
			return error(TOKEN_VENCIDO, "Token vencido o desconocido");
		}
		List<Item> catalogo = catalogo();
		Carrito c = new Carrito();
		try {
			if (p.containsKey("voucher")) {
				Item v = buscar(catalogo, "voucher", Integer.parseInt(uno(p, "voucher")), null);
				if (v == null) {
					return error(PRODUCTO_INEXISTENTE, "Voucher inexistente");
				}
				agregar(c, v.nombre.split("\\|")[0], positivo(uno(p, "cantidad")), v.precio);
			} else {
				List<String> ids = lista(p, "foto"), cantidades = lista(p, "cantidad"), productos = lista(p, "producto"), items = lista(p, "item");
				if (ids.isEmpty() || cantidades.size() != ids.size() || productos.size() != ids.size() || items.size() != ids.size()) {
					return error(FALTAN_DATOS, "Carrito sin fotos o con datos incompletos");
				}
				for (int i = 0; i < ids.size(); i++) {
					if (!email.equals(fotos.get(Long.parseLong(ids.get(i))))) {
						return error(FOTO_INEXISTENTE, "No existe el archivo de imagen solicitado");
					}
					Item prod = buscar(catalogo, "producto", Integer.parseInt(productos.get(i)), items.get(i));
					if (prod == null) {
						return error(PRODUCTO_INEXISTENTE, "Producto inexistente");
					}
					agregar(c, prod.nombre, positivo(cantidades.get(i)), prod.precio);
				}
			}
		} catch (NumberFormatException e) {
			return error(FALTAN_DATOS, "Datos del carrito mal formados");
		}
		c.id = proximoCarrito++;
		carritos.put(email, c);
		return "{\"codigo\":200,\"carrito\":" + c.id + ",\"total\":" + String.format(Locale.ROOT, "%.2f", c.total()) + "}";
	}

	private static Item buscar(List<Item> catalogo, String tipo, int id, String nombre) {
		Item porId = null;
		for (Item it : catalogo) {
			if (it.tipo.equals(tipo) && nombre != null && it.nombre.equals(nombre)) {
				return it;
			}
			if (it.tipo.equals(tipo) && it.id == id && porId == null) {
				porId = it;
			}
		}
		return porId;
	}

	private static int positivo(String s) {
		int n = Integer.parseInt(s.trim());
		if (n < 1) {
			throw new NumberFormatException("cantidad menor que uno");
		}
		return n;
	}

	/** Suma una foto (o un voucher) a la línea de su producto. */
	private static void agregar(Carrito c, String nombre, int copias, double precio) {
		for (Linea l : c.lineas) {
			if (l.nombre.equals(nombre)) {
				l.fotos++;
				l.copias += copias;
				return;
			}
		}
		Linea l = new Linea();
		l.nombre = nombre;
		l.fotos = 1;
		l.copias = copias;
		l.precio = precio;
		c.lineas.add(l);
	}

	/**
	 * Página del carrito (GET cart?token=T): los items del último carrito, sus copias, el total y
	 * los enlaces de vuelta a la app. Un POST confirma el pedido (lo hace la app al confirmar).
	 */
	private void paginaCarrito(HttpExchange ex) throws IOException {
		String token = uno(parametros(ex), "token");
		String email = tokens.get(token);
		String cb = base(ex) + "/ws/callback/";
		StringBuilder html = new StringBuilder();
		Carrito c = email == null ? null : carritos.get(email);
		if (email == null) {
			html.append("<h1>Sesión vencida</h1><p>Inicie sesión nuevamente.</p>");
		} else if (c == null) {
			html.append("<h1>Tu carrito</h1><p>El carrito está vacío.</p>");
		} else {
			if (ex.getRequestMethod().equals("POST")) {
				c.confirmado = true;
			}
			html.append("<h1>Tu carrito (pedido ").append(c.id).append(")</h1>")
					.append("<table border=\"1\"><tr><th>Item</th><th>Fotos</th><th>Copias</th><th>Precio</th><th>Subtotal</th></tr>");
			for (Linea l : c.lineas) {
				html.append("<tr class=\"item\"><td>").append(h(l.nombre)).append("</td><td>").append(l.fotos).append("</td><td>")
						.append(l.copias).append("</td><td>").append(pesos(l.precio)).append("</td><td>").append(pesos(l.precio * l.copias))
						.append("</td></tr>");
			}
			html.append("</table><p id=\"total\">Total: ").append(pesos(c.total())).append("</p>")
					.append(c.confirmado ? "<p id=\"estado\">Pedido confirmado</p>" : "<p id=\"estado\">Pedido pendiente de confirmación</p>")
					.append("<p><a href=\"").append(h(cb + "complete?token=" + URLEncoder.encode(token, "UTF-8"))).append("\">Confirmar pedido</a></p>");
		}
		html.append("<p><a href=\"").append(h(cb + "home")).append("\">Seguir comprando</a></p>")
				.append("<p><a href=\"").append(h(cb + "finish")).append("\">Volver al carrito</a></p>")
				.append("<p><a href=\"").append(h(cb + "close")).append("\">Cerrar</a></p>");
		enviar(ex, 200, "text/html; charset=utf-8", pagina("Carrito Imagena", html.toString()).getBytes(StandardCharsets.UTF_8));
	}

	/** Los enlaces de vuelta (la app los intercepta; esto es para un navegador común). */
	private void callback(HttpExchange ex, String accion) throws IOException {
		String texto;
		switch (accion) {
		case "complete":
			String email = tokens.get(uno(parametros(ex), "token"));
			Carrito c = email == null ? null : carritos.get(email);
			if (c != null) {
				c.confirmado = true;
			}
			texto = c != null ? "Pedido confirmado." : "No hay un pedido para confirmar.";
			break;
		case "home":
			texto = "Volviendo al inicio.";
			break;
		case "finish":
			texto = "Volviendo al carrito.";
			break;
		case "close":
			texto = "Puede cerrar esta ventana.";
			break;
		default:
			enviar(ex, 404, "text/html; charset=utf-8", pagina("Imagena", "<p>Página inexistente.</p>").getBytes(StandardCharsets.UTF_8));
			return;
		}
		enviar(ex, 200, "text/html; charset=utf-8", pagina("Imagena", "<p>" + texto + "</p>").getBytes(StandardCharsets.UTF_8));
	}

	// ***** Graph API (Facebook) *****

	/**
	 * me, me/albums, <álbum>/photos y <foto>/picture. Los álbumes son las subcarpetas de
	 * data/facebook (en orden alfabético, id = número de orden) y las fotos sus imágenes
	 * (id = álbum_número). El perfil de /me sale de data/facebook/perfil.txt.
	 */
	private void graph(HttpExchange ex) throws Exception {
		String ruta = ruta(ex, "/graph/");
		File carpeta = new File(dataDir, "facebook");
		List<File> albumes = new ArrayList<File>();
		File[] hijos = carpeta.listFiles(File::isDirectory);
		if (hijos != null) {
			albumes.addAll(Arrays.asList(hijos));
			Collections.sort(albumes);
		}
		if (ruta.endsWith("/picture")) {
			File foto = fotoGraph(albumes, ruta.substring(0, ruta.length() - "/picture".length()));
			if (foto == null) {
				errorGraph(ex, 404, "Unsupported get request: picture not found", 100);
			} else {
				imagen(ex, foto.getParentFile(), foto.getName());
			}
			return;
		}
		if (uno(parametros(ex), "access_token").isEmpty()) {
			errorGraph(ex, 400, "An active access token must be used to query information about the current user.", 2500);
			return;
		}
		String base = base(ex) + "/graph/";
		if (ruta.equals("me")) {
			Properties perfil = new Properties();
			try (Reader r = new InputStreamReader(new FileInputStream(new File(carpeta, "perfil.txt")), StandardCharsets.UTF_8)) {
				perfil.load(r);
			}
			String nombre = perfil.getProperty("first_name", ""), apellido = perfil.getProperty("last_name", "");
			json(ex, "{\"id\":" + q(perfil.getProperty("id", "")) + ",\"name\":" + q((nombre + " " + apellido).trim())
					+ ",\"first_name\":" + q(nombre) + ",\"last_name\":" + q(apellido) + ",\"email\":" + q(perfil.getProperty("email", "")) + "}");
		} else if (ruta.equals("me/albums")) {
			StringBuilder data = new StringBuilder();
			for (int k = 0; k < albumes.size(); k++) {
				List<File> imagenes = imagenes(albumes.get(k));
				coma(data).append("{\"id\":").append(q(String.valueOf(k + 1))).append(",\"name\":").append(q(albumes.get(k).getName()))
						.append(",\"count\":").append(imagenes.size());
				if (!imagenes.isEmpty()) {
					data.append(",\"cover_photo\":").append(q((k + 1) + "_1"));
				}
				data.append('}');
			}
			json(ex, "{\"data\":[" + data + "]}");
		} else if (ruta.endsWith("/photos") && numero(ruta.substring(0, ruta.length() - "/photos".length()), albumes.size()) > 0) {
			int k = Integer.parseInt(ruta.substring(0, ruta.length() - "/photos".length()));
			StringBuilder data = new StringBuilder();
			List<File> imagenes = imagenes(albumes.get(k - 1));
			for (int j = 0; j < imagenes.size(); j++) {
				String id = k + "_" + (j + 1);
				coma(data).append("{\"id\":").append(q(id)).append(",\"name\":").append(q(imagenes.get(j).getName()))
						.append(",\"source\":").append(q(base + id + "/picture")).append('}');
			}
			json(ex, "{\"data\":[" + data + "]}");
		} else {
			errorGraph(ex, 404, "Unknown path components: " + ruta, 2500);
		}
	}

	/** La imagen de id "álbum_número" (ambos desde 1), o null. */
	private static File fotoGraph(List<File> albumes, String id) {
		String[] partes = id.split("_");
		int k = partes.length == 2 ? numero(partes[0], albumes.size()) : 0;
		if (k == 0) {
			return null;
		}
		List<File> imagenes = imagenes(albumes.get(k - 1));
		int j = numero(partes[1], imagenes.size());
		return j > 0 ? imagenes.get(j - 1) : null;
	}

	/** El número de s si está entre 1 y maximo; si no, 0. */
	private static int numero(String s, int maximo) {
		if (!s.matches("[1-9]\\d{0,8}")) {
			return 0;
		}
		int n = Integer.parseInt(s);
		return n <= maximo ? n : 0;
	}

	private static void errorGraph(HttpExchange ex, int estado, String mensaje, int codigo) throws IOException {
		enviar(ex, estado, "application/json; charset=utf-8", ("{\"error\":{\"message\":" + q(mensaje)
				+ ",\"type\":\"OAuthException\",\"code\":" + codigo + "}}").getBytes(StandardCharsets.UTF_8));
	}

	// ***** Instagram *****

	/**
	 * v1/users/self/media/recent?access_token=T: las imágenes de data/instagram (id = nombre del
	 * archivo), servidas en media/<archivo>.
	 */
	private void instagram(HttpExchange ex) throws Exception {
		String ruta = ruta(ex, "/instagram/");
		File carpeta = new File(dataDir, "instagram");
		if (ruta.startsWith("media/")) {
			imagen(ex, carpeta, ruta.substring("media/".length()));
		} else if (!ruta.equals("v1/users/self/media/recent")) {
			enviar(ex, 404, "application/json; charset=utf-8", "{\"meta\":{\"code\":404,\"error_type\":\"NotFound\",\"error_message\":\"invalid path\"}}".getBytes(StandardCharsets.UTF_8));
		} else if (uno(parametros(ex), "access_token").isEmpty()) {
			enviar(ex, 400, "application/json; charset=utf-8", "{\"meta\":{\"code\":400,\"error_type\":\"OAuthParameterException\",\"error_message\":\"Missing access_token\"}}".getBytes(StandardCharsets.UTF_8));
		} else {
			StringBuilder data = new StringBuilder();
			for (File f : imagenes(carpeta)) {
				String url = base(ex) + "/instagram/media/" + URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20");
				coma(data).append("{\"id\":").append(q(f.getName())).append(",\"type\":\"image\",\"images\":{\"standard_resolution\":{\"url\":")
						.append(q(url)).append("}}}");
			}
			json(ex, "{\"meta\":{\"code\":200},\"data\":[" + data + "]}");
		}
	}

	// ***** Auxiliares *****

	/** Las imágenes (png, jpg, jpeg, gif) de una carpeta, en orden alfabético. */
	private static List<File> imagenes(File carpeta) {
		List<File> lista = new ArrayList<File>();
		File[] archivos = carpeta.listFiles(f -> f.isFile() && f.getName().toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|gif)"));
		if (archivos != null) {
			lista.addAll(Arrays.asList(archivos));
			Collections.sort(lista);
		}
		return lista;
	}

	/** Sirve la imagen "nombre" si es una de las imágenes de la carpeta (nada fuera de ella). */
	private static void imagen(HttpExchange ex, File carpeta, String nombre) throws IOException {
		for (File f : imagenes(carpeta)) {
			if (f.getName().equals(nombre)) {
				String n = nombre.toLowerCase(Locale.ROOT);
				enviar(ex, 200, n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : "image/jpeg", Files.readAllBytes(f.toPath()));
				return;
			}
		}
		enviar(ex, 404, "text/plain; charset=utf-8", "Imagen inexistente".getBytes(StandardCharsets.UTF_8));
	}

	/** La ruta del pedido sin el prefijo del contexto (ya decodificada). */
	private static String ruta(HttpExchange ex, String prefijo) {
		String ruta = ex.getRequestURI().getPath();
		return ruta.length() > prefijo.length() ? ruta.substring(prefijo.length()) : "";
	}

	/** "http://host:puerto" tal como lo usó el cliente, para armar URLs absolutas. */
	private String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "localhost:" + getPort());
	}

	/** Parámetros de la query y, si es un formulario, del cuerpo; los repetidos quedan en orden. */
	private static Map<String, List<String>> parametros(HttpExchange ex) throws IOException {
		Map<String, List<String>> p = new LinkedHashMap<String, List<String>>();
		decodificar(ex.getRequestURI().getRawQuery(), p);
		String tipo = ex.getRequestHeaders().getFirst("Content-Type");
		if (tipo != null && tipo.startsWith("application/x-www-form-urlencoded")) {
			decodificar(new String(leer(ex.getRequestBody()), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void decodificar(String s, Map<String, List<String>> p) throws IOException {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String par : s.split("&")) {
			int i = par.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? par : par.substring(0, i), "UTF-8");
			String v = i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), "UTF-8");
			p.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
		}
	}

	private static String uno(Map<String, List<String>> p, String clave) {
		List<String> v = p.get(clave);
		return v == null || v.isEmpty() ? "" : v.get(0).trim();
	}

	private static List<String> lista(Map<String, List<String>> p, String clave) {
		List<String> v = p.get(clave);
		return v == null ? new ArrayList<String>() : v;
	}

	private static byte[] leer(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String md5(byte[] datos) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(datos)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static String error(int codigo, String mensaje) {
		return "{\"codigo\":" + codigo + ",\"mensaje\":" + q(mensaje) + "}";
	}

	private static void json(HttpExchange ex, String json) throws IOException {
		enviar(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void enviar(HttpExchange ex, int estado, String tipo, byte[] cuerpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
		OutputStream out = ex.getResponseBody();
		out.write(cuerpo);
		out.close();
	}

	private static StringBuilder coma(StringBuilder sb) {
		return sb.length() > 0 ? sb.append(',') : sb;
	}

	/** Cadena JSON entre comillas. */
	private static String q(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : (s == null ? "" : s).toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/** Texto escapado para HTML. */
	private static String h(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String pesos(double valor) {
		return String.format(Locale.ROOT, "$%.2f", valor);
	}

	private static String pagina(String titulo, String cuerpo) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + h(titulo) + "</title></head><body>" + cuerpo + "</body></html>";
	}
}
