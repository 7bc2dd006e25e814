// Stand-in for the company server (<base>/SiitApp: allService, /app/*.do, SOAP AutoImageCenter.ws, invoice page, downloads)
// and the config service (appconfig.example, app.example, newapp.example, reached as an HTTP proxy), on JDK's HttpServer.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    /**
     * Without LONG_OR_DOUBLE, numbers in customer options would be echoed at login as doubles (1
     * becomes 1.0). HTML escaping is off so '<', '>' and '=' stay literal, also inside the nested
     * JSON strings.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Bills with this status drop out of the optype 9 list; close() sets it.
     */
    private static final String UPLOADED = "已上传";
    // 应用里的占位密钥：客户端编码 -> 可用的密钥（OCR 与 SOAP 的票据）
    private static final Map<String, List<String>> SECRETS = Map.of("SDKApp", List.of("OCR_TICKET_SECRET"),
            "YOUR_CLIENT_CODE", List.of("YOUR_TICKET_SECRET", "YOUR_OCR_KEY", "YOUR_CLIENT_SECRET"));
    private static final Map<String, String> KINDS = Map.of("01", "增值税专用发票", "04", "增值税普通发票", "10", "增值税电子普通发票");

    private final HttpServer server;
    private final Data data;
    private final Map<String, Img> files = new HashMap<>();          // 下载：key -> 影像
    private final Map<String, User> logins = new HashMap<>();        // loginticket -> 用户
    private final Map<String, Batch> batches = new HashMap<>();      // uploadticket -> 上传批次
    private final Map<String, String[]> captchas = new HashMap<>();  // checkkey -> {答案, ymmj}
    private final Map<String, byte[]> ocrFiles = new HashMap<>();    // savepath -> 待识别影像
    private final Map<String, String> devices = new HashMap<>();     // 两组盐各自的 设备id 绑定：盐组/客户/账号 -> 设备id

    /**
     * Gson fills this from the data file. Gson keeps field initialisers, so tickets may be
     * omitted, but the other four lists must be present because the constructor iterates them.
     */
    static class Data { List<Customer> customers; List<User> users; List<Bill> bills; List<Invoice> invoices; List<Ticket> tickets = List.of(); }
    static class Customer { String code, name, path, passtype = ""; Map<String, Object> options = Map.of(); List<Object> templates = List.of(); }
    static class User { String account, name, password, customer, logininfo, ssoticket; }
    static class Bill { String barcode, user, typeflag, typename, amount, flowid, flowname, flowtype, partyb, status, tasktype;
        List<String> infos = new ArrayList<>(); List<Img> images = new ArrayList<>(); Map<String, Object> exappparam; }
    static class Img { String invoicecode, invoicenum, key, filename, info = "", imgType = "0", totalamount = ""; transient byte[] bytes; }
    static class Invoice { String type, code, number, date, checkcode = "", amount, tax, total, buyer, buyertaxno, seller, sellertaxno, user;
        List<String> goods = List.of(); }
    static class Ticket { String number, train, from, to, date, seat, level, price, name; }
    /**
     * imgs is keyed by imageindex. The TreeMap makes close() add images in index order whatever
     * order they arrived in, and resending an index replaces the earlier image.
     */
    static class Batch { User user; Bill bill; boolean complete, closed; Map<Integer, Img> imgs = new TreeMap<>(); }

    public static StubServer start(int port, Path dataFile) {
        try {
            return new StubServer(port, GSON.fromJson(Files.readString(dataFile, UTF_8), Data.class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Download keys are "fp" + code + number for invoices (code 123, number 456 gives fp123456)
     * and "hc" + number for tickets. Bill images use md5 of "barcode/index", which stays the same
     * across restarts.
     */
    private StubServer(int port, Data data) throws IOException {
        this.data = data;
        for (Invoice inv : data.invoices) {
            files.put("fp" + inv.code + inv.number, img("fp" + inv.code + inv.number, invoiceImage(inv)));
        }
        for (Ticket t : data.tickets) files.put("hc" + t.number, img("hc" + t.number, ticketImage(t)));
        for (Bill b : data.bills) {
            for (int i = 0; i < b.images.size(); i++) {
                Img img = b.images.get(i);
                Invoice inv = invoice(img.invoicecode, img.invoicenum);
                img.key = md5(b.barcode + "/" + i);
                img.filename = img.key + ".jpg";
                // An image that names a known invoice gets that invoice's picture, its info JSON
                // and imgType 1. Any other image gets a drawn bill page and keeps imgType 0.
                img.bytes = inv == null ? billImage(b, i) : invoiceImage(inv);
                if (inv != null) {
                    img.info = GSON.toJson(invoiceJson(inv));
                    img.imgType = "1";
                }
                files.put(img.key, img);
            }
        }
        // Binds loopback only. Port 0 picks a free port, which port() then reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String siitUrl() {
        return "http://127.0.0.1:" + port() + "/SiitApp";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, Paths.get(args.length > 1 ? args[1] : "stubs/server/data.json"));
        System.out.println("服务器地址（url 设置）：" + s.siitUrl());
        System.out.println("应用 JVM 参数（配置服务）：-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            URI uri = ex.getRequestURI();
            // A proxied request carries an absolute URI, so the host comes from it. Otherwise the
            // Host header is used with its port stripped, so "a.example:80" becomes "a.example".
            String host = uri.getHost() != null ? uri.getHost() : r.h("Host").replaceFirst(":\\d+$", "");
            String path = uri.getPath();
            if (host.endsWith(".example")) {
                config(r, host, path);
                return;
            }
            // The customer is chosen by the path up to and including "SiitApp" (7 characters). For
            // "/x/SiitApp/app/y.do" the prefix is "/x/SiitApp" and the rest is "/app/y.do". An
            // unknown prefix leaves rest empty, which gives 404.
            int i = path.indexOf("SiitApp");
            Customer c = null;
            for (Customer x : data.customers) if (i >= 0 && x.path.equals(path.substring(0, i + 7))) c = x;
            String rest = c == null ? "" : path.substring(i + 7);
            if (rest.startsWith("/download/") && files.containsKey(rest.substring(10))) {
                Img img = files.get(rest.substring(10));
                r.send(200, img.filename.endsWith(".pdf") ? "application/pdf" : "image/jpeg", img.bytes);
            } else if (rest.equals("/services/AutoImageCenter.ws")) {
                soap(r);
            } else if (rest.equals("/siitapp/jsp/invoice/myInvoiceList.jsp")) {
                r.send(200, "text/html; charset=utf-8", page(logins.get(r.p("loginticket")), c).getBytes(UTF_8));
            } else if (rest.equals("/appserver/allService")) {
                r.json(allService(r, c, r.h("optype")));
            } else if (rest.equals("/app/uploadImageList.do")) {
                r.json(upload(r, c, false));
            } else if (rest.equals("/app/commitInfo.do")) {
                r.json(commit(r, c));
            } else if (rest.equals("/app/getOcrTemplate.do")) {
                r.json(ok("template", map("results", c.templates)));
            } else if (rest.equals("/app/ocrInfo.do")) {
                r.json(ocrInfo(r));
            } else {
                r.send(404, "text/plain", "not found".getBytes(UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    // ---------- 配置服务 ----------

    private void config(Req r, String host, String path) throws IOException {
        Map<String, Object> a;
        // Only the last path segment selects the service, so any leading path works.
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "findAppInfoByCode.do": {
                Customer c = customer(r.p("customercode"));
                // Expected ticket is md5(time + customercode + salt) in hex, compared ignoring
                // case.
                if (!r.p("ticket").equalsIgnoreCase(md5(r.p("time") + r.p("customercode") + "YOUR_TICKET_SALT"))) a = fail("票据校验失败");
                else if (c == null) a = fail("客户编码不存在");
                else a = ok("serverpath", url(c));
                break;
            }
            case "findCustomerByName.do": {
                List<Object> list = new ArrayList<>();
                for (Customer c : data.customers) {
                    if (c.name.contains(r.p("customername"))) list.add(map("customername", c.name, "serverurl", url(c), "customercode", c.code));
                }
                a = list.isEmpty() ? fail("未找到相关公司") : ok("list", list);
                break;
            }
            case "findLoginPassType.do": {
                Customer c = null;
                for (Customer x : data.customers) if (x.path.equals(r.p("serverurl").replaceFirst("^\\w+://[^/]*", ""))) c = x;
                a = c == null ? fail("未找到该服务器地址") : ok("data", c.passtype);
                break;
            }
            case "CheckPhoneUsed.do": {
                // 启动页用 AppConfig 的盐，登录页和扫码登录用另一组；各组首个设备绑定账号
                boolean own = host.equals("appconfig.example") && path.startsWith("/AppConfig/");
                String time = r.p("time"), id = r.p("siituserphoneid"), ticket = r.p("ticket");
                User u = user(r.p("customercode"), r.p("useraccount"));
                // computeIfAbsent binds the first device id seen for this salt group, customer and
                // account. The same id passes again and any other id fails. The two groups bind
                // independently, and an empty id always fails.
                if (!ticket.equalsIgnoreCase(md5(time + id + r.p("useraccount") + (own ? "YOUR_TICKET_SALT" : "CHECK_USED_SALT_PLACEHOLDER")))) a = fail("票据校验失败");
                else if (u == null) a = fail("账号不存在");
                else if (id.isEmpty() || !devices.computeIfAbsent(own + "/" + u.customer + "/" + u.account, k -> id).equals(id)) a = fail("该账号已绑定其他设备");
                else a = ok("ticket", md5(id + time + (own ? "YOUR_RETURN_TICKET_SALT" : "RETURN_TICKET_SALT_PLACEHOLDER")));
                break;
            }
            default:
                r.send(404, "text/plain", "not found".getBytes(UTF_8));
                return;
        }
        r.json(a);
    }

    // ---------- 公司服务器 /appserver/allService ----------

    private Map<String, Object> allService(Req r, Customer c, String optype) {
        // Missing or unknown loginticket gives null; each optype decides whether that matters.
        User u = logins.get(r.h("loginticket"));
        switch (optype) {
            case "3":
                return login(r, c);
            // Lists the user's bills not yet uploaded whose barcode contains bindbarcode; an empty
            // query matches every bill. flowcount is added only for a non-empty query.
            case "9": {
                if (u == null) return fail("登录已失效，请重新登录");
                String q = r.h("bindbarcode");
                List<Object> flows = new ArrayList<>();
                for (Bill b : data.bills) {
                    if (u.account.equals(b.user) && !UPLOADED.equals(b.status) && b.barcode.contains(q)) {
                        flows.add(map("useraccount", b.user, "barcode", b.barcode, "amount", b.amount, "flowid", b.flowid, "flowname", b.flowname,
                                "flowtype", b.flowtype, "status", b.status, "partyb", b.partyb, "typeflag", b.typeflag, "typename", b.typename));
                    }
                }
                Map<String, Object> a = ok("flowlist", flows);
                if (!q.isEmpty()) a.put("flowcount", flows.size());
                return a;
            }
            // No login check here. The bill only has to belong to a user of this customer.
            // exappparam is sent as a JSON string, not an object.
            case "0": {
                Bill b = bill(c, r.h("bindbarcode"));
                if (b == null) return fail("条码" + r.h("bindbarcode") + "不存在");
                List<Object> infos = new ArrayList<>(), downurls = new ArrayList<>();
                for (String s : b.infos) infos.add(map("val", s));
                for (Img img : b.images) {
                    downurls.add(map("address", url(c) + "/download/" + img.key, "imgkey", img.key, "invoiceinfo", img.info,
                            "imgType", img.imgType, "totalamount", img.totalamount, "filename", img.filename));
                }
                Map<String, Object> a = ok("tasktype", b.tasktype, "infos", infos, "downurls", downurls);
                if (b.exappparam != null) a.put("exappparam", GSON.toJson(b.exappparam));
                return a;
            }
            // Opens an upload batch. Its ticket must accompany every image and the commit.
            case "4": {
                Bill b = bill(c, r.h("bindbarcode"));
                if (u == null) return fail("登录已失效，请重新登录");
                if (b == null || !u.account.equals(b.user)) return fail("单据不存在或不属于当前用户");
                Batch bt = new Batch();
                bt.user = u;
                bt.bill = b;
                String ticket = token();
                batches.put(ticket, bt);
                return ok("uploadticket", ticket);
            }
            case "1":
                return upload(r, c, true);
            case "10": {
                Invoice inv = invoice(r.h("invoicecode"), r.h("invoicenumber"));
                String err = inv == null ? "查无此票" : mismatch(inv, r.h("invoicedate"), r.h("totalamount"), r.h("fpjym"));
                return err != null ? fail(err) : ok("invoiceinfo", autoInfo(inv));
            }
            case "11": {
                // oldpass and newpass arrive AES-hex encrypted. aes() gives null on bad input, so
                // a bad old password never matches.
                User x = user(c.code, r.account());
                String old = aes(r.h("oldpass")), pass = aes(r.h("newpass"));
                if (x == null || !x.password.equals(old)) return fail("原密码错误");
                if (pass == null || pass.isEmpty()) return fail("新密码无效");
                x.password = pass;
                return ok();
            }
            case "a": {
                if (!client(r)) return fail("票据校验失败");
                BufferedImage im = image(r.parts.get("file"));
                // Only the first decoded code is used. A train ticket is tried first, and only for
                // ocrtype 2. An invoice needs ocrtype 1.
                Result[] codes = qr(im);
                Invoice inv = codes.length == 0 ? null : invoice(codes[0].getText());
                Ticket t = codes.length == 0 ? null : ticket(codes[0].getText());
                if (t != null && "2".equals(r.h("ocrtype"))) return ok("ocrresult2", ticketResult(t, codes[0]));
                if (inv == null || !"1".equals(r.h("ocrtype"))) return fail("未识别到发票信息");
                return ok("ocrresult1", ocrResult(inv, codes[0]));
            }
            default:
                return fail("不支持的操作类型：" + optype);
        }
    }

    private Map<String, Object> login(Req r, Customer c) {
        User u = null;
        // Mode order: logininfo present means scan login, else a customer header means single
        // sign-on, else password.
        if (!r.h("logininfo").isEmpty()) {//扫码登录
            // Scan login also requires opparam to equal the customer code. The last matching user
            // wins.
            for (User x : data.users) if (c.code.equals(x.customer) && r.h("logininfo").equals(x.logininfo) && c.code.equals(r.h("opparam"))) u = x;
        } else if (!r.h("customer").isEmpty()) {//单点登录
            u = r.h("customer").equals(c.code) ? user(c.code, r.account()) : null;
            // The single sign-on ticket may come as header userpass or as form param ticket.
            if (u != null && !(r.h("userpass").equals(u.ssoticket) || r.p("ticket").equals(u.ssoticket))) u = null;
        } else {//账号密码：明文、"___"+Base64（中文密码）、MD5 后 AES 十六进制（用户名 Base64）
            boolean encrypted = "1".equals(r.p("isencryption"));
            String name = r.account(), pass = r.h("userpass");
            u = user(c.code, name);
            // The encrypted form sends AES-hex of md5(password), compared ignoring case. A "___"
            // prefix means the rest is Base64 of the plain password.
            if (u != null && !(encrypted ? md5(u.password).equalsIgnoreCase(aes(pass))
                    : pass.startsWith("___") ? u.password.equals(unbase64(pass.substring(3))) : u.password.equals(pass))) u = null;
        }
        if (u == null) return fail("用户名或密码错误");
        // Each login adds a new ticket. Earlier ones stay valid because nothing removes entries
        // from logins.
        String loginticket = token();
        logins.put(loginticket, u);
        Map<String, Object> a = ok("loginaccount", u.account, "loginname", u.name, "appticket", token(), "loginticket", loginticket,
                "checkurl", url(c), "ocrurl", url(c) + "/app/ocrInfo.do;" + c.code + ";" + loginticket, "customercode", c.code);
        // Customer options go in last, so they override any key above, result included.
        a.putAll(c.options);
        return a;
    }

    // 上传一张影像；老接口最后一张即结束批次，新接口等 commitInfo
    private Map<String, Object> upload(Req r, Customer c, boolean closeAtEnd) {
        User u = logins.get(r.h("loginticket"));
        Batch bt = batches.get(r.h("uploadticket"));
        if (u == null) return fail("登录已失效，请重新登录");
        if (bt == null || bt.user != u || bt.closed || !bt.bill.barcode.equals(r.h("bindbarcode")) || bill(c, bt.bill.barcode) == null) return fail("上传凭证无效");
        // A missing or non-numeric count or index throws, which gives 500.
        int count = Integer.parseInt(r.h("imagecount")), index = Integer.parseInt(r.h("imageindex"));
        if (!r.parts.containsKey("file") || index < 0 || index >= count) return fail("影像数据不完整");
        Img img = new Img();
        // Reusing an imgkey makes close() replace that bill image instead of adding one.
        img.key = r.h("imgkey").isEmpty() ? token() : r.h("imgkey");
        img.bytes = r.parts.get("file");
        img.filename = r.names.get("file");
        img.totalamount = r.p("totalamount");
        String info = r.p("info");
        // Info starting with "[" is stored as is with imgType 999. Other non-empty info is
        // URL-decoded with imgType 1. Empty info keeps imgType 0.
        if (info.startsWith("[")) {
            img.info = info;
            img.imgType = "999";
        } else if (!info.isEmpty()) {
            img.info = URLDecoder.decode(info, UTF_8);
            img.imgType = "1";
        }
        bt.imgs.put(index, img);
        // Completeness is checked only when the last index arrives. Indexes are unique and in [0,
        // count), so size == count means all are present. On failure the batch stays open, so the
        // missing images and then the last one can be sent again.
        if (index == count - 1) {
            if (bt.imgs.size() < count) return fail("影像不完整：收到" + bt.imgs.size() + "张，共" + count + "张");
            bt.complete = true;
            if (closeAtEnd) close(bt);
        }
        return ok();
    }

    private Map<String, Object> commit(Req r, Customer c) {
        for (Batch bt : batches.values()) {
            // Takes the first complete, open batch for userAccount (form) and barcode (header). No
            // login ticket is checked.
            if (bt.complete && !bt.closed && bt.user.account.equals(r.p("userAccount")) && bt.bill.barcode.equals(r.h("barcode")) && bill(c, bt.bill.barcode) != null) {
                close(bt);
                return ok();
            }
        }
        return fail("没有可提交的影像");
    }

    private void close(Batch bt) {
        for (Img img : bt.imgs.values()) {
            // Replace by key, then append, so a replaced image moves to the end. It is also
            // published for download.
            bt.bill.images.removeIf(x -> x.key.equals(img.key));
            bt.bill.images.add(img);
            files.put(img.key, img);
        }
        bt.bill.status = UPLOADED;
        bt.closed = true;
    }

    // 智能识别：ocroptype 1 保存影像返回 savepath，2 识别已保存的影像
    private Map<String, Object> ocrInfo(Req r) {
        if (!client(r)) return fail("票据校验失败");
        if ("1".equals(r.h("ocroptype"))) {
            String savepath = token();
            // Saved images are never removed from ocrFiles.
            ocrFiles.put(savepath, r.parts.get("file"));
            return ok("savepath", savepath);
        }
        // ocroptype 2 reads the saved image; any other value reads the file in this request.
        BufferedImage im = image("2".equals(r.h("ocroptype")) ? ocrFiles.get(r.h("savepath")) : r.parts.get("file"));
        Result[] codes = qr(im);
        List<Object> areas = new ArrayList<>();
        for (Result code : codes) {
            Invoice inv = invoice(code.getText());
            if (inv == null) continue;
            // The box starts inverted (min at image size, max at 0) so the first point sets it.
            float x1 = im.getWidth(), y1 = im.getHeight(), x2 = 0, y2 = 0;
            for (ResultPoint p : code.getResultPoints()) {
                x1 = Math.min(x1, p.getX()); y1 = Math.min(y1, p.getY()); x2 = Math.max(x2, p.getX()); y2 = Math.max(y2, p.getY());
            }
            // A single code reports the whole image. With several codes, each box spans only that
            // code's result points, not the full printed code.
            String area = codes.length == 1 ? "0,0," + im.getWidth() + "," + im.getHeight() : (int) x1 + "," + (int) y1 + "," + (int) x2 + "," + (int) y2;
            List<Object> infos = new ArrayList<>();
            Map<String, Object> res = ocrResult(inv, code);
            // Pairs of key then label, walked two at a time.
            String[] names = {"invoicecode", "发票代码", "invoicenum", "发票号码", "invoicedate", "开票日期", "fpjym", "校验码", "jaamount", "金额",
                    "taxamount", "税额", "amount", "价税合计", "gfname", "购买方", "xfname", "销售方"};
            for (int i = 0; i < names.length; i += 2) infos.add(map("name", names[i + 1], "value", res.get(names[i]), "vkey", names[i], "fontcolor", "#000000"));
            areas.add(map("imagetype", inv.type, "imagename", KINDS.getOrDefault(inv.type, "发票"), "areapoint", area, "infos", infos));
        }
        return areas.isEmpty() ? fail("未识别到发票信息") : ok("imagearea", areas, "timeinfo", "");
    }

    // ---------- SOAP /services/AutoImageCenter.ws（ImageInterfaceService，参数 param） ----------

    private void soap(Req r) throws Exception {
        // The param element is matched in any namespace. Its text is itself an XML document.
        NodeList param = xml(new String(r.body, UTF_8)).getElementsByTagNameNS("*", "param");
        Document p = xml(param.item(0).getTextContent());
        String time = tag(p, "time"), client = tag(p, "clientcode"), service = tag(p, "servicecode");
        Invoice inv = invoice(tag(p, "invoicecode"), tag(p, "invoicenumber"));
        Map<String, Object> a = new LinkedHashMap<>();
        String err;
        // Expected ticket is md5(time + servicecode + clientcode + secret) for any secret listed
        // for the client.
        if (!signed(client, tag(p, "ticket"), s -> time + service + client + s)) {
            err = "票据校验失败";
        } else if (tag(p, "servername").equals("CheckInvoiceImage")) {//验证码
            err = inv == null ? "查无此票" : null;
            if (err == null) a.putAll(captcha(tag(p, "checkkey"), inv));
        } else if (tag(p, "servername").equals("autoCheckInvoice")) {//自动查验
            err = inv == null ? "查无此票" : mismatch(inv, tag(p, "invoicedate"), tag(p, "totalamount"), tag(p, "fpjym"));
            if (err == null) a.putAll(map("result", "1", "fplx", inv.type, "success", autoInfo(inv)));
        } else if (tag(p, "servername").equals("CheckInvoice")) {//验证码查验：专票比金额，其余比校验码后六位
            // remove() spends the captcha on every attempt, right or wrong, so a retry needs a
            // fresh image. ymmj must match the value issued with it.
            String[] cap = captchas.remove(tag(p, "checkkey"));
            String date = tag(p, "invoicedate"), amount = tag(p, "totalamount");
            err = cap == null || !cap[1].equals(tag(p, "ymmj")) ? "验证码已失效，请刷新" : !cap[0].equalsIgnoreCase(tag(p, "imagecode").trim()) ? "验证码错误"
                    : inv == null ? "查无此票" : "01".equals(inv.type) ? mismatch(inv, date, amount, null) : mismatch(inv, date, null, amount);
            if (err == null) a.putAll(map("result", "1", "fplx", inv.type, "invoiceresult", GSON.toJson(checkResult(inv))));
        } else {
            err = "不支持的服务：" + tag(p, "servername");
        }
        // Errors also carry result 1; only a non-empty errormsg tells them from success.
        if (err != null) a.put("result", "1");
        a.put("errormsg", err == null ? "" : err);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>");
        // Values are escaped in the inner document. The whole document is escaped again into
        // ns1:out, so it arrives as text, not child elements.
        for (Map.Entry<String, Object> e : a.entrySet()) sb.append('<').append(e.getKey()).append('>').append(esc("" + e.getValue())).append("</").append(e.getKey()).append('>');
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<ns1:ImageInterfaceServiceResponse xmlns:ns1=\"http://imageCenter.web.com\"><ns1:out>" + esc(sb.append("</root>").toString())
                + "</ns1:out></ns1:ImageInterfaceServiceResponse></soap:Body></soap:Envelope>";
        r.send(200, "text/xml; charset=utf-8", body.getBytes(UTF_8));
    }

    // 画图形验证码：字符分红黄蓝黑四色，imagetype 00 全部、01 红、02 黄、03 蓝；同一 checkkey 刷新时 ymmj 不变（应用只按 checkkey 换图）
    private Map<String, Object> captcha(String checkkey, Invoice inv) throws IOException {
        Color[] colors = {Color.RED, new Color(230, 180, 0), Color.BLUE, Color.BLACK};
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        BufferedImage im = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 50);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        // type 0 asks for all characters; types 1 to 3 ask for red, yellow or blue only.
        int type = RANDOM.nextInt(4);
        StringBuilder all = new StringBuilder(), answer = new StringBuilder();
        int[] picked = new int[5];
        for (int i = 0; i < 5; i++) {
            picked[i] = RANDOM.nextInt(4);
            all.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        // Forcing one character into the asked colour keeps the answer from being empty.
        if (type > 0) picked[RANDOM.nextInt(5)] = type - 1;
        for (int i = 0; i < 5; i++) {
            g.setColor(colors[picked[i]]);
            g.drawString("" + all.charAt(i), 8 + i * 30, 38);
            if (type == 0 || picked[i] == type - 1) answer.append(all.charAt(i));
        }
        g.setColor(Color.GRAY);
        for (int i = 0; i < 4; i++) g.drawLine(RANDOM.nextInt(160), RANDOM.nextInt(50), RANDOM.nextInt(160), RANDOM.nextInt(50));
        g.dispose();
        // Refreshing the same checkkey keeps its ymmj but replaces the answer.
        String ymmj = captchas.containsKey(checkkey) ? captchas.get(checkkey)[1] : token(), yzmsj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        captchas.put(checkkey, new String[]{answer.toString(), ymmj});
        // imagetype is "00" to "03".
        return map("result", "0", "ymmj", ymmj, "yzmsj", yzmsj, "imagecontent", "data:image/png;base64," + Base64.getEncoder().encodeToString(encode(im, "png")),
                "imagetype", "0" + type, "fplx", inv.type);
    }

    // 供用例读出验证码答案（应用里由人看图输入）
    public String captcha(String checkkey) {
        String[] cap = captchas.get(checkkey);
        return cap == null ? null : cap[0];
    }

    // ---------- 发票 ----------

    private Invoice invoice(String code, String number) {
        for (Invoice inv : data.invoices) if (inv.code.equals(code) && inv.number.equals(number)) return inv;
        return null;
    }

    // 发票二维码：01,类型,代码,号码,金额,日期,校验码,CRC
    private Invoice invoice(String qrText) {
        String[] s = qrText.split(",");
        // Needs at least five fields; code is field 2 and number field 3.
        return s.length > 4 ? invoice(s[2], s[3]) : null;
    }

    // 火车票二维码：票号
    private Ticket ticket(String qrText) {
        for (Ticket t : data.tickets) if (t.number.equals(qrText)) return t;
        return null;
    }

    private static String qrText(Invoice inv) {
        String s = "01," + inv.type + "," + inv.code + "," + inv.number + "," + inv.amount + "," + inv.date + "," + inv.checkcode;
        // Adds the first four hex digits of md5 of the text, uppercased, and a trailing comma.
        return s + "," + md5(s).substring(0, 4).toUpperCase() + ",";
    }

    private static String mismatch(Invoice inv, String date, String amount, String jym) {
        // "yyyy-MM-dd" input loses its dashes to match the stored yyyyMMdd.
        if (!inv.date.equals(date.replace("-", ""))) return "开票日期不一致";
        // null skips the amount check. Amounts compare numerically, so "100" equals "100.00".
        // Unparseable text counts as a mismatch.
        if (amount != null && !amountEquals(inv.amount, amount)) return "金额不一致";
        if (jym != null && !jym.isEmpty() && !last6(inv.checkcode).equals(jym)) return "校验码不一致";
        return null;
    }

    private static boolean amountEquals(String a, String b) {
        try {
            return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim())) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String last6(String s) {
        // Codes of six characters or fewer are returned whole.
        return s.length() > 6 ? s.substring(s.length() - 6) : s;
    }

    private static String dashed(String yyyymmdd) {
        // Input must have at least 8 characters or substring throws.
        return yyyymmdd.substring(0, 4) + "-" + yyyymmdd.substring(4, 6) + "-" + yyyymmdd.substring(6, 8);
    }

    private static List<Object> goods(Invoice inv, String key) {
        List<Object> list = new ArrayList<>();
        for (String g : inv.goods) list.add(map(key, g));
        return list;
    }

    // 下载列表里的发票信息（应用 JsonUtil.UpOcrJson 的字段）
    private static Map<String, Object> invoiceJson(Invoice inv) {
        return map("invoiceid", "", "Invoicetype", inv.type, "invoicecode", inv.code, "invoicenum", inv.number, "Invoicedate", dashed(inv.date),
                "checkcode", last6(inv.checkcode), "buyname", inv.buyer, "buynsrsbh", inv.buyertaxno, "amount", inv.amount, "taxamount", inv.tax,
                "totalamount", inv.total, "salesname", inv.seller, "salesnsrsbh", inv.sellertaxno, "mima1", inv.type, "checkstatu", "1",
                "goodslist", goods(inv, "goodsname"));
    }

    // 自动查验结果：[{"object":"{\"detail\":\"[...]\",\"info\":\"{...}\"}"}]
    private static String autoInfo(Invoice inv) {
        Map<String, Object> info = map("invCode", inv.code, "invNo", inv.number, "taxDate", dashed(inv.date), "checkCode", inv.checkcode,
                "invKind", inv.type, "buyName", inv.buyer, "buyTaxNum", inv.buyertaxno, "invAmount", inv.amount, "totalInvTaxAmount", inv.tax,
                "totalMoneyLower", inv.total, "sellName", inv.seller, "sellTaxNum", inv.sellertaxno);
        // detail and info are JSON strings inside object, which is a JSON string inside a
        // one-element array.
        String object = GSON.toJson(map("detail", GSON.toJson(goods(inv, "goods")), "info", GSON.toJson(info)));
        return GSON.toJson(List.of(map("object", object)));
    }

    // 验证码查验结果（CheckDialogActivity 把 goodscamount 等改名后交给 JsonUtil.ShowCheckjson）
    private static Map<String, Object> checkResult(Invoice inv) {
        return map("invoicecode", inv.code, "invoicenum", inv.number, "invoicedate", dashed(inv.date), "fpjym", inv.checkcode,
                "goodscamount", inv.amount, "taxamount", inv.tax, "totalamount", inv.total, "inname", inv.buyer,
                "inaccount", inv.buyertaxno, "outname", inv.seller, "outaccount", inv.sellertaxno, "goodsname", String.join(",", inv.goods),
                "fplx", inv.type, "ckinvoiceitem", goods(inv, "goodsname"));
    }

    // OCR 结果（ShowTxt.ShowUpOcr 的字段；PDF 识别另读 ocrtype 与 invoiceitem）
    private static Map<String, Object> ocrResult(Invoice inv, Result code) {
        return map("rotateangle", angle(code), "fplx", inv.type, "ocrtype", inv.type, "invoicecode", inv.code, "invoicenum", inv.number,
                "invoicedate", dashed(inv.date), "fpjym", inv.checkcode, "jaamount", inv.amount, "taxamount", inv.tax, "amount", inv.total,
                "gfname", inv.buyer, "gfsbh", inv.buyertaxno, "xfname", inv.seller, "xfsbh", inv.sellertaxno, "hwmc", String.join(",", inv.goods),
                "invoiceitem", goods(inv, "name"));
    }

    // 火车票 OCR 结果（ShowTxt.ShowUpTrainOcr 的字段）
    private static Map<String, Object> ticketResult(Ticket t, Result code) {
        return map("rotateangle", angle(code), "trainnum", t.train, "startstation", t.from, "endstation", t.to, "traindate",
                t.date.substring(0, 4) + "年" + t.date.substring(4, 6) + "月" + t.date.substring(6) + "日", "seatnum", t.seat, "seatlevel", t.level,
                "amount", t.price, "username", t.name);
    }

    // 影像的旋转角度
    private static String angle(Result code) {
        ResultPoint[] p = code.getResultPoints();//左下、左上、右上：上边的方向即影像的旋转
        // Angle of the top edge from point 1 to point 2, rounded to a quarter turn and reversed.
        // 0° gives 0, 90° gives 270, -90° gives 90. At least three result points are needed.
        double deg = Math.toDegrees(Math.atan2(p[2].getY() - p[1].getY(), p[2].getX() - p[1].getX()));
        return "" + (360 - Math.round(deg / 90) * 90) % 360;
    }

    // 发票列表页：当前用户的发票（数据里属于他的，及他上传过的）
    private String page(User u, Customer c) {
        if (u == null) return "<html><body><p>登录已失效，请重新登录</p></body></html>";
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>我的发票</title><script>function go(t){location.href='siit://appinterface?param='+encodeURIComponent('{\"optype\":\"'+t+'\"}');}"
                + "function callback(s){document.getElementById('msg').textContent=s;}function upevent(){location.reload();}function downevent(){location.reload();}"
                + "</script></head><body><h3>" + esc(u.name) + "的发票</h3><p><a href=\"javascript:go('1')\">导入</a> <a href=\"javascript:go('2')\">拍照</a> "
                + "<a href=\"javascript:go('4')\">扫码</a> <a href=\"javascript:go('3')\">退出</a></p><p id=\"msg\"></p><ul>");
        for (Invoice inv : data.invoices) {
            boolean mine = u.account.equals(inv.user);
            for (Batch bt : batches.values()) {
                // Also shown if any closed batch of this user has an image whose info contains
                // both the code and the number as substrings.
                for (Img img : bt.imgs.values()) mine |= bt.closed && bt.user == u && img.info.contains(inv.code) && img.info.contains(inv.number);
            }
            if (mine) {
                sb.append("<li><img width=\"160\" src=\"").append(url(c)).append("/download/fp").append(inv.code).append(inv.number).append("\"> ")
                        .append(esc(KINDS.getOrDefault(inv.type, "发票"))).append(" ").append(inv.code).append(" ").append(inv.number).append(" ")
                        .append(dashed(inv.date)).append(" ￥").append(inv.total).append(" ").append(esc(inv.seller)).append("</li>");
            }
        }
        return sb.append("</ul></body></html>").toString();
    }

    // ---------- 影像 ----------

    private static Img img(String key, byte[] bytes) {
        Img img = new Img();
        img.key = key;
        img.filename = key + ".jpg";
        img.bytes = bytes;
        return img;
    }

    private static byte[] invoiceImage(Invoice inv) throws IOException {
        BufferedImage im = canvas(900, 520, new Color(252, 250, 240));
        qrCode(im, qrText(inv), 30, 30);
        String[] lines = {"VAT INVOICE " + inv.type, "CODE  " + inv.code, "NO.   " + inv.number, "DATE  " + dashed(inv.date),
                "AMOUNT " + inv.amount + "  TAX " + inv.tax, "TOTAL " + inv.total, "CHECK " + inv.checkcode, "BUYER " + inv.buyertaxno, "SELLER " + inv.sellertaxno};
        text(im, lines, 300, 60);
        return encode(im, "jpg");
    }

    // 火车票：票号印在二维码里
    private static byte[] ticketImage(Ticket t) throws IOException {
        BufferedImage im = canvas(900, 520, new Color(200, 225, 240));
        qrCode(im, t.number, 630, 250);
        text(im, new String[]{"TICKET " + t.number, "TRAIN  " + t.train, "DATE   " + dashed(t.date), "PRICE  " + t.price}, 60, 100);
        return encode(im, "jpg");
    }

    private static void qrCode(BufferedImage im, String text, int left, int top) throws IOException {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            // Draws 240×240 pixels from left/top, and setRGB throws outside the image. The ticket
            // code at 630,250 ends at 870,490, inside 900×520.
            for (int x = 0; x < 240; x++) for (int y = 0; y < 240; y++) im.setRGB(left + x, top + y, m.get(x, y) ? 0 : 0xFFFFFF);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static byte[] billImage(Bill b, int index) throws IOException {
        BufferedImage im = canvas(800, 600, new Color(235, 242, 250));
        text(im, new String[]{"BILL " + b.barcode, "TYPE " + b.typeflag, "AMOUNT " + b.amount, "IMAGE " + (index + 1)}, 60, 100);
        return encode(im, "jpg");
    }

    private static BufferedImage canvas(int w, int h, Color bg) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        // w - 21 puts the right and bottom edges 11 px from the border, matching the 10 px inset
        // on the left and top.
        g.drawRect(10, 10, w - 21, h - 21);
        g.dispose();
        return im;
    }

    private static void text(BufferedImage im, String[] lines, int x, int y) {
        Graphics2D g = im.createGraphics();
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], x, y + i * 44);
        g.dispose();
    }

    private static byte[] encode(BufferedImage im, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, format, out);
        return out.toByteArray();
    }

    // PDF（电子发票）读其中第一幅 JPEG 影像（/DCTDecode 流）
    private static BufferedImage image(byte[] bytes) {
        try {
            String s = bytes == null ? "" : new String(bytes, ISO_8859_1);
            // ISO-8859-1 maps each byte to one char, so string indexes are byte offsets. In a PDF
            // the JPEG start bytes are searched from "/DCTDecode", or from 0 if it is absent. Null
            // input or no marker gives null.
            int from = s.startsWith("%PDF") ? s.indexOf("\u00ff\u00d8\u00ff", Math.max(s.indexOf("/DCTDecode"), 0)) : 0;
            return bytes == null || from < 0 ? null : ImageIO.read(new ByteArrayInputStream(bytes, from, bytes.length - from));
        } catch (IOException e) {
            return null;
        }
    }

    // 读出影像里的二维码（可有多张发票）
    private static Result[] qr(BufferedImage im) {
        if (im == null) return new Result[0];
        int[] px = im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth());
        try {
            // No code found throws, which is turned into an empty array.
            return new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(im.getWidth(), im.getHeight(), px))),
                    Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        } catch (Exception e) {
            return new Result[0];
        }
    }

    // ---------- 数据与工具 ----------

    private Customer customer(String code) {
        for (Customer c : data.customers) if (c.code.equals(code)) return c;
        return null;
    }

    // 账号可按原文或 Base64（加密登录时应用发的是 Base64 用户名）
    private User user(String customer, String account) {
        // The account is tried as given, then Base64-decoded.
        for (String a : new String[]{account, unbase64(account)}) {
            for (User u : data.users) if (u.customer.equals(customer) && u.account.equals(a)) return u;
        }
        return null;
    }

    private Bill bill(Customer c, String barcode) {
        // A bill counts only if its owner is a user of this customer.
        for (Bill b : data.bills) if (b.barcode.equals(barcode) && user(c.code, b.user) != null) return b;
        return null;
    }

    private String url(Customer c) {
        return "http://127.0.0.1:" + port() + c.path;
    }

    private boolean client(Req r) {
        String time = r.h("time"), client = r.h("clientcode");
        // Accepts md5(client + time + secret), the same with ocrtype before the secret, or a token
        // header holding a live login ticket.
        return signed(client, r.h("ticket"), s -> client + time + s) || signed(client, r.h("ticket"), s -> client + time + r.h("ocrtype") + s)
                || logins.containsKey(r.h("token"));
    }

    private static boolean signed(String client, String ticket, Function<String, String> text) {
        // An unknown client has no secrets and always fails.
        for (String s : SECRETS.getOrDefault(client, List.of())) if (ticket.equalsIgnoreCase(md5(text.apply(s)))) return true;
        return false;
    }

    static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // RxEncryptTool.Aesencode + toHex 的逆运算：AES/ECB/PKCS5Padding，密钥为 "AES_KEY_PLACEHOLDER" 的 UTF-8 字节截为 16 字节
    static String aes(String hex) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // Arrays.copyOf cuts the key bytes to 16, or pads with zeros, giving AES-128.
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf("AES_KEY_PLACEHOLDER".getBytes(UTF_8), 16), "AES"));
            // Bad hex, a wrong key or bad padding gives null.
            return new String(c.doFinal(HexFormat.of().parseHex(hex.trim())), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String unbase64(String s) {
        try {
            // The MIME decoder accepts line breaks in the input. Invalid input gives "".
            return new String(Base64.getMimeDecoder().decode(s.trim()), UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static String token() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String esc(String s) {
        // '&' is replaced first so the entities added after it are not escaped twice.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Document xml(String s) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // Trimmed because whitespace before the XML declaration fails the parse.
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(s.trim())));
    }

    private static String tag(Document d, String name) {
        NodeList list = d.getElementsByTagName(name);
        // First element of that name at any depth, trimmed. A missing element gives "".
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Keys sit at even positions and must be Strings. null values become "", so replies never
        // hold null.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object... kv) {
        // Pairs given later override result and errmsg.
        Map<String, Object> m = map("result", "1", "errmsg", "");
        m.putAll(map(kv));
        return m;
    }

    private static Map<String, Object> fail(String msg) {
        return map("result", "0", "errmsg", msg);
    }

    // 一次请求：请求头、表单参数（urlencoded、multipart 与查询串）、文件
    static class Req {
        final HttpExchange ex;
        final byte[] body;
        final Map<String, String> form = new HashMap<>(), names = new HashMap<>();
        final Map<String, byte[]> parts = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            body = ex.getRequestBody().readAllBytes();
            String type = h("Content-Type");
            // The query is read first, so a body field with the same name overrides it.
            if (ex.getRequestURI().getRawQuery() != null) urlencoded(ex.getRequestURI().getRawQuery());
            if (type.startsWith("application/x-www-form-urlencoded")) urlencoded(new String(body, UTF_8));
            // The boundary may be quoted.
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (type.startsWith("multipart/") && m.find()) multipart(("--" + m.group(1)).getBytes(ISO_8859_1));
        }

        private void urlencoded(String s) {
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) form.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        }

        private void multipart(byte[] boundary) {
            for (int i = indexOf(boundary, 0), next; i >= 0; i = next) {
                // +2 skips the CRLF after the boundary. The content ends 2 bytes before the next
                // boundary. The closing "--boundary--" finds no successor, which ends the loop.
                int start = i + boundary.length + 2;
                next = indexOf(boundary, start);
                if (next < 0) break;
                String part = new String(body, start, next - start, ISO_8859_1);
                int end = part.indexOf("\r\n\r\n");
                // Only the header is re-decoded as UTF-8, so Chinese field and file names come out
                // right while content stays raw bytes.
                String head = new String(part.substring(0, Math.max(end, 0)).getBytes(ISO_8859_1), UTF_8);
                // The leading space keeps " name=" from matching inside filename=.
                Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (end < 0 || !name.find()) continue;
                byte[] content = Arrays.copyOfRange(body, start + end + 4, next - 2);
                // Parts with a filename are kept as bytes; others become form text.
                if (file.find()) {
                    parts.put(name.group(1), content);
                    names.put(name.group(1), file.group(1));
                } else {
                    form.put(name.group(1), new String(content, UTF_8));
                }
            }
        }

        private int indexOf(byte[] b, int from) {
            for (int i = from; i <= body.length - b.length; i++) {
                int j = 0;
                while (j < b.length && body[i + j] == b[j]) j++;
                if (j == b.length) return i;
            }
            return -1;
        }

        String h(String n) {
            String v = ex.getRequestHeaders().getFirst(n);
            return v == null ? "" : v;
        }

        String p(String n) {
            return form.getOrDefault(n, "");
        }

        // 账号：中文账号作参数 username 发来，头里留空
        String account() {
            return p("username").isEmpty() ? h("username") : p("username");
        }

        void json(Map<String, Object> a) throws IOException {
            send(200, "application/json; charset=utf-8", GSON.toJson(a).getBytes(UTF_8));
        }

        void send(int code, String type, byte[] b) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            // -1 tells HttpExchange there is no body.
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
            ex.close();
        }
    }
}
