// A stand-in for the courier API server, which cannot be had. It serves the app's api/... paths for
// https://my.courier.example/ and https://devel.courier.example/ on 127.0.0.1:443, with its state in
// memory, seeded at start from seed.xml beside this file (which also holds the Russian texts, so this
// file stays ASCII), and logs one line per request to stdout and target/requests.log.

import com.sun.net.httpserver.*;

import java.io.*;
import java.math.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;

import javax.net.ssl.*;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;
import org.xml.sax.SAXException;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    static final String OK = XML + "<Data><Type>success</Type></Data>";

    /** Path names of api/status_set, as StatusIdHelper.STATUS_ARRAY: the status is index + 1. */
    static final List<String> STATUS = List.of("new", "deleted", "activ", "cancel", "executing",
            "refusal", "canceled", "carry", "executed", "paid", "false", "notpaid", "closed");

    /** Tags of each answer, in the order written; "Lat=LatFrom" writes the LatFrom value as Lat. */
    static final String[] LIST = ("Id PackageId Description Summ Mode Reword Weight StatusId StatusName"
            + " Return Lat=LatFrom Lon=LonFrom AddressFrom DateFrom AddressTo DateTo").split(" ");
    static final String[] INFO = ("Id Description Summ DeliverySumm ItemCost Mode Reword StatusId"
            + " StatusName CreateDay Weight Places Length Width Urgent ClientFrom PhoneFrom AddressFrom"
            + " ApartmentFrom DateFrom CommentFrom LatFrom LonFrom ClientTo PhoneTo AddressTo ApartmentTo"
            + " DateTo CommentTo LatTo LonTo PaymentStatusName PaymentMethodName PaymentMethodCode"
            + " ReceiptStatus Seller Inn OfferText PromoText TimeWaitedType TimeWaited").split(" ");
    static final String[] CONFIG = {"Receipt", "ItemEditor"};
    static final String[] ITEM = "Id Order_id Name Quantity Price Active Weight".split(" ");
    static final String[] RECEIPT = ("Number PTK Sale Eklz EklzKpk EklzKpkValue Date TotalCost"
            + " PayMaster Client=ClientTo Address=AddressTo").split(" ");

    static class Order {
        Map<String, String> f = new HashMap<>();
        List<Map<String, String>> items = new ArrayList<>();
        String receipt;
    }

    /** An error answer: its status and the key of its seed Text (null: an empty body). */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String key) {
            super(key);
            this.code = code;
        }
    }

    static final Map<String, Map<String, String>> couriers = new HashMap<>();
    static final Map<String, String> codes = new HashMap<>();
    static final Map<String, String> texts = new HashMap<>();
    static final Map<String, Order> orders = new LinkedHashMap<>();
    static final Map<String, Map<String, String>> sessions = new HashMap<>();
    static int receiptNumber;
    static PrintStream out;
    static PrintStream log;

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(System.getProperty("jdk.launcher.sourcefile", "stubs/api-server/ApiServer.java"))
                .toAbsolutePath().getParent();
        Path target = Files.createDirectories(dir.resolve("target"));
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);
        log = new PrintStream(new FileOutputStream(target.resolve("requests.log").toFile()), true, UTF_8);
        seed(dir.resolve("seed.xml"));
        SSLContext tls = tls(target);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ApiServer::handle);
        server.start();
        out.println("ApiServer: listening on https://127.0.0.1:443/");
    }

    /** Makes the key on first start (in target/, out of git) and the truststore the app's JVM uses. */
    static SSLContext tls(Path target) throws Exception {
        if (!Files.exists(target.resolve("server.p12")) || !Files.exists(target.resolve("truststore.jks"))) {
            for (String name : List.of("server.p12", "truststore.jks", "server.crt")) {
                Files.deleteIfExists(target.resolve(name));
            }
            keytool(target, "-genkeypair -keyalg RSA -keysize 2048 -validity 9999 -dname CN=my.courier.example -ext"
                    + " SAN=dns:my.courier.example,dns:devel.courier.example -storetype PKCS12 -keystore server.p12");
            keytool(target, "-exportcert -rfc -keystore server.p12 -file server.crt");
            keytool(target, "-importcert -noprompt -file server.crt -storetype JKS -keystore truststore.jks");
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance(target.resolve("server.p12").toFile(), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void keytool(Path dir, String args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool",
                "-alias", "server", "-storepass", "changeit"));
        command.addAll(1, List.of(args.split(" ")));
        if (new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + command);
        }
    }

    static void seed(Path file) throws Exception {
        Map<String, String> defaults = Map.of();
        for (Element e : children(parse(Files.readString(file)))) {
            Map<String, String> a = attributes(e);
            switch (e.getTagName()) {
                case "Courier": couriers.put(a.get("Phone"), a); break;
                case "Code": codes.put(a.get("Code"), a.get("Amount")); break;
                case "Text": texts.put(a.get("Key"), e.getTextContent()); break;
                case "OrderDefaults": defaults = a; break;
                default:
                    Order o = new Order();
                    o.f.putAll(defaults);
                    o.f.putAll(a);
                    for (Element item : children(e)) {
                        o.items.add(attributes(item));
                        o.items.get(o.items.size() - 1).put("Order_id", o.f.get("Id"));
                    }
                    setStatus(o, Integer.parseInt(o.f.get("StatusId")));
                    recompute(o);
                    if ("1".equals(o.f.get("ReceiptStatus"))) { // already paid: make its receipt
                        pay(o, couriers.get(o.f.get("Owner")).get("Name"));
                    }
                    orders.put(o.f.get("Id"), o);
            }
        }
    }

    static synchronized void handle(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
        String path = x.getRequestURI().getRawPath();
        String line = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + " " + path
                + (body.isEmpty() ? "" : " " + body.replaceAll("[\r\n]", ""));
        out.println(line);
        log.println(line);

        String[] p = path.substring(1).split("/");
        String route = x.getRequestMethod() + " " + p.length + " " + (p[0].equals("api") && p.length > 1 ? p[1] : "");
        String answer = "";
        Fail fail = null;
        try {
            answer = answer(x, route, p, body);
        } catch (Fail e) {
            fail = e;
        } catch (IllegalArgumentException | SAXException e) {
            fail = new Fail(400, "bad_request");
        } catch (Exception e) {
            e.printStackTrace();
            fail = new Fail(500, "error");
        }
        int code = fail == null ? 200 : fail.code;
        if (fail != null) {
            String descr = texts.get(fail.getMessage());
            answer = descr == null ? "" : XML + "<Data><Descr>" + esc(descr) + "</Descr></Data>";
        }
        byte[] bytes = answer.getBytes(UTF_8);
        boolean plain = fail == null && route.equals("POST 2 get_balance");
        x.getResponseHeaders().set("Content-Type", (plain ? "text/plain" : "text/xml") + "; charset=utf-8");
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    /** Answers one request; route is "METHOD parts name", e.g. "POST 3 order_info" for api/order_info/7. */
    static String answer(HttpExchange x, String route, String[] p, String body) throws Exception {
        if (route.equals("POST 2 login")) {
            Element data = parse(body);
            Map<String, String> courier = couriers.get(text(data, "Phone"));
            if (courier == null || !courier.get("Password").equals(text(data, "Password"))) {
                throw new Fail(403, "bad_login");
            }
            String session = new BigInteger(128, new SecureRandom()).toString(16);
            sessions.put(session, courier);
            x.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
            return OK;
        }
        String cookies = String.valueOf(x.getRequestHeaders().getFirst("Cookie"));
        Matcher cookie = Pattern.compile("(^|;)\\s*session=(\\w+)").matcher(cookies);
        String session = cookie.find() ? cookie.group(2) : "";
        Map<String, String> me = sessions.get(session);
        if (me == null) {
            throw new Fail(401, null);
        }
        String phone = me.get("Phone");
        switch (route) {
            case "POST 2 logout":
                sessions.remove(session);
                return OK;
            case "POST 2 call_me":
                return OK;
            case "POST 3 work":
                if (p[2].equals("start") || p[2].equals("stop")) {
                    return OK;
                }
                break;
            case "POST 2 track":
            case "POST 2 tracks":
                parse(body);
                return OK;
            case "POST 2 order_list":
            case "POST 3 order_list":
                if (p.length == 3 && !p[2].equals("my")) {
                    break;
                }
                StringBuilder list = new StringBuilder(XML + "<Data>");
                for (Order o : orders.values()) {
                    String owner = o.f.get("Owner");
                    if (p.length == 2 || owner.equals(phone)) {
                        list.append("<Entity>").append(fields(o.f, LIST)).append("<Available>")
                                .append(owner.isEmpty() || owner.equals(phone) ? 1 : 0).append("</Available>")
                                .append(items(o, false)).append("</Entity>");
                    }
                }
                return list.append("</Data>").toString();
            case "POST 3 order_info": {
                Order o = order(p[2], null);
                return XML + "<Data>" + fields(o.f, INFO) + items(o, false) + "<ApiConfig>"
                        + fields(o.f, CONFIG) + "</ApiConfig></Data>";
            }
            case "POST 3 order_responsible_set": {
                Order o = order(p[2], null);
                if (!o.f.get("StatusId").equals("3") || !o.f.get("Owner").isEmpty()) {
                    throw new Fail(409, "taken");
                }
                o.f.put("Owner", phone);
                setStatus(o, 5);
                return OK;
            }
            case "POST 4 status_set": {
                Order o = order(p[2], phone);
                int status = STATUS.indexOf(p[3]) + 1;
                if (status == 0) {
                    throw new Fail(400, "bad_request");
                }
                setStatus(o, status);
                if (status == 10 && o.receipt == null) {
                    pay(o, me.get("Name"));
                }
                return OK;
            }
            case "POST 3 item_edit": {
                Order o = order(p[2], phone);
                for (Element e : children(parse(body))) {
                    Map<String, String> item = o.items.stream().filter(i -> i.get("Id").equals(text(e, "Id")))
                            .findFirst().orElseThrow(() -> new Fail(400, "bad_request"));
                    item.put("Quantity", Integer.toString(Integer.parseUnsignedInt(text(e, "Quantity"))));
                    item.put("Active", text(e, "Active").equals("0") ? "0" : "1");
                }
                recompute(o);
                return OK;
            }
            case "POST 3 time_waited": {
                Order o = order(p[2], phone);
                Element data = parse(body);
                int seconds = Integer.parseInt(text(data, "Time"));
                if (!List.of("on", "set").contains(text(data, "Type")) || seconds < 0) {
                    throw new Fail(400, "bad_request");
                }
                o.f.put("TimeWaitedType", text(data, "Type"));
                o.f.put("TimeWaited", Integer.toString(seconds));
                return OK;
            }
            case "GET 3 receipt_get": {
                Order o = order(p[2], null);
                if (o.receipt == null) {
                    throw new Fail(404, "no_receipt");
                }
                return o.receipt;
            }
            case "POST 2 get_balance":
                return me.get("Balance");
            case "GET 3 put_money": {
                String amount = p[2].matches("\\d{7}") ? codes.remove(p[2]) : null;
                if (amount != null) {
                    me.put("Balance", money(new BigDecimal(me.get("Balance")).add(new BigDecimal(amount))));
                }
                return XML + "<Data><Type>" + (amount != null ? "success" : "fail") + "</Type></Data>";
            }
            default:
                break;
        }
        throw new Fail(404, "no_path");
    }

    /** The order with this id; with a phone, it must be held by that courier. */
    static Order order(String id, String phone) {
        Order o = orders.get(id);
        if (o == null) {
            throw new Fail(404, "no_order");
        }
        if (phone != null && !o.f.get("Owner").equals(phone)) {
            throw new Fail(403, "not_yours");
        }
        return o;
    }

    static void setStatus(Order o, int status) {
        o.f.put("StatusId", Integer.toString(status));
        o.f.put("StatusName", texts.get("status" + status));
    }

    /** Summ of an order with positions: its active positions' price x quantity plus DeliverySumm. */
    static void recompute(Order o) {
        BigDecimal delivery = new BigDecimal(o.f.get("DeliverySumm"));
        if (!o.items.isEmpty()) {
            BigDecimal sum = delivery;
            for (Map<String, String> item : o.items) {
                if (item.get("Active").equals("1")) {
                    sum = sum.add(new BigDecimal(item.get("Price")).multiply(new BigDecimal(item.get("Quantity"))));
                }
            }
            o.f.put("Summ", money(sum));
        }
        o.f.put("ItemCost", money(new BigDecimal(o.f.get("Summ")).subtract(delivery)));
    }

    /** Marks the order paid and makes its fiscal receipt, with its active positions. */
    static void pay(Order o, String payMaster) {
        o.f.put("ReceiptStatus", "1");
        o.f.put("PaymentStatusName", texts.get("status10"));
        o.f.put("PaymentMethodCode", "paid");
        Map<String, String> r = new HashMap<>(o.f);
        r.putAll(Map.of("Number", String.format("%08d", ++receiptNumber), "PTK", "0001234567", "Sale", "0001",
                "Eklz", "1234567890", "EklzKpk", "00012345", "EklzKpkValue", "012345", "TotalCost", o.f.get("Summ"),
                "Date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "PayMaster", payMaster));
        o.receipt = XML + "<Data>" + fields(r, RECEIPT) + items(o, true) + "</Data>";
    }

    static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The named fields that have a value, with no white space between tags. */
    static String fields(Map<String, String> f, String[] names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            String[] tag = name.split("=");
            String value = f.get(tag[tag.length - 1]);
            if (value != null && !value.isEmpty()) {
                sb.append('<').append(tag[0]).append('>').append(esc(value)).append("</").append(tag[0]).append('>');
            }
        }
        return sb.toString();
    }

    static String items(Order o, boolean activeOnly) {
        StringBuilder sb = new StringBuilder("<Item>");
        for (Map<String, String> item : o.items) {
            if (!activeOnly || item.get("Active").equals("1")) {
                sb.append("<Entity>").append(fields(item, ITEM)).append("</Entity>");
            }
        }
        return sb.append("</Item>").toString();
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(UTF_8))).getDocumentElement();
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static Map<String, String> attributes(Element e) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            map.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
        }
        return map;
    }

    /** Text of the first element with this tag under e, "" when there is none. */
    static String text(Element e, String tag) {
        Node n = e.getElementsByTagName(tag).item(0);
        return n == null ? "" : n.getTextContent();
    }
}
