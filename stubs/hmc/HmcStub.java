// Stand-in for the IBM HMC with its VIOS and NIM master: not the real thing. Loads a World from a seed file and
// serves it over SSH on 127.0.0.1:22 (password login; the user/password pair picks the HMC, NIM master or VIOS
// shell) and over HTTPS on 127.0.0.1:443 (HmcRest). Command lines are split at top-level `&&`/`;`; the first
// command of each part is answered from the model and any text after a `|` is run by /bin/sh on that output.
package hmc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.sshd.common.AttributeRepository.AttributeKey;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class HmcStub {
	enum Target { HMC, NIM, VIOS }

	static final AttributeKey<Target> TARGET = new AttributeKey<>();
	static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "hmc-cmd");
		t.setDaemon(true);
		return t;
	});
	/** Programs the stand-in's shells may hand to /bin/sh (after a `|`, or NIM/VIOS file commands). */
	static final Set<String> SH = Set.of("grep", "egrep", "sed", "head", "tail", "wc", "sort", "uniq", "cut", "tr", "cat",
		"echo", "cp", "mv", "rm", "mkdir", "ls", "touch", "test", "true", "false", "printf"),
		WRITE = Set.of("cp", "mv", "rm", "mkdir", "touch");
	static SshServer sshd;

	static class Err extends Exception {
		Err(String m) {
			super(m);
		}
	}

	public static void main(String[] args) throws Exception {
		start(Paths.get(args.length > 0 ? args[0] : "stubs/hmc/seed.txt"));
		System.out.println("HMC stand-in ready");
		Thread.currentThread().join();
	}

	public static synchronized World start(Path seed) throws Exception {
		World w = World.load(seed);
		Properties cfg = new Properties();
		Path cp = Paths.get("conf", "config.properties");
		if (Files.exists(cp))
			try (var r = Files.newBufferedReader(cp)) {
				cfg.load(r);
			}
		// first match wins: HMC user, then the NIM user, then root with the VIOS password
		String[][] users = { { cfg.getProperty("powervm_u", "hscroot"), cfg.getProperty("powervm_p", "abc1234"), "HMC" },
			{ cfg.getProperty("powervm_nim_u", "root"), cfg.getProperty("powervm_nim_p", "nim1234"), "NIM" },
			{ "root", cfg.getProperty("powervm_vios_p", "vios1234"), "VIOS" } };
		if (sshd != null)
			sshd.stop(true);
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost(cfg.getProperty("powervm_host", "127.0.0.1").trim());
		sshd.setPort(22);
		Files.createDirectories(Paths.get("target"));
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("target", "hmc-hostkey.ser")));
		sshd.setPasswordAuthenticator((u, p, s) -> {
			for (String[] x : users)
				if (x[0].trim().equals(u) && x[1].trim().equals(p)) {
					s.setAttribute(TARGET, Target.valueOf(x[2]));
					return true;
				}
			return false;
		});
		sshd.setCommandFactory((ch, line) -> new Exec(w, line));
		sshd.setShellFactory(ch -> new Exec(w, null));
		sshd.start();
		HmcRest.start(w);
		return w;
	}

	/** One exec request (line != null) or an interactive shell (line == null). */
	static class Exec implements Command {
		final World w;
		final String line;
		InputStream in;
		OutputStream out;
		ExitCallback cb;

		Exec(World w, String line) {
			this.w = w;
			this.line = line;
		}

		public void setInputStream(InputStream in) { this.in = in; }
		public void setOutputStream(OutputStream out) { this.out = out; }
		/**
		 * Standard error is thrown away, and sh() merges a process's error output into its
		 * standard output, so error text reaches the client on the output stream; a standard SSH
		 * server delivers a command's standard error as a separate stream.
		 */
		public void setErrorStream(OutputStream err) { }
		public void setExitCallback(ExitCallback cb) { this.cb = cb; }
		public void destroy(ChannelSession ch) { }

		public void start(ChannelSession ch, Environment env) {
			Target t = ch.getSession().getAttribute(TARGET);
			POOL.submit(() -> {
				int rc = 0;
				try {
					if (line != null) {
						String[] r = run(w, t, line);
						out.write(r[0].getBytes(StandardCharsets.UTF_8));
						rc = Integer.parseInt(r[1]);
					} else {
						BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
						String prompt = (t == Target.HMC ? "hscroot@" + w.hmcName + ":~> " : "# ");
						out.write(prompt.getBytes());
						out.flush();
						for (String l; (l = br.readLine()) != null && !l.trim().equals("exit");) {
							String o = l.isBlank() ? "" : run(w, t, l.trim())[0];
							out.write((o.isEmpty() ? prompt : o.replace("\n", "\r\n") + "\r\n" + prompt).getBytes(StandardCharsets.UTF_8));
							out.flush();
						}
					}
					out.flush();
				} catch (Exception e) {
					rc = 1;
				}
				cb.onExit(rc);
			});
		}
	}

	/** Runs one command line for the target; returns {output, exit status}. */
	static String[] run(World w, Target t, String line) {
		StringBuilder o = new StringBuilder();
		int rc = 0;
		List<String> ws = words(line);
		if (t == Target.NIM && !ws.isEmpty() && ws.get(0).endsWith(".sh") && Files.isRegularFile(w.nimFile(ws.get(0)))) {
			// a script of the NIM master: each line runs as a command line, $1... are its arguments
			try {
				for (String l : Files.readAllLines(w.nimFile(ws.get(0)))) {
					for (int i = 1; i < ws.size(); i++)
						l = l.replace("$" + i, ws.get(i));
					if (!l.isBlank() && !l.trim().startsWith("#")) {
						String[] r = run(w, t, l.trim());
						o.append(r[0]).append(r[0].isEmpty() ? "" : "\n");
						rc = Integer.parseInt(r[1]);
					}
				}
			} catch (IOException e) {
				return new String[] { e.getMessage(), "1" };
			}
			return new String[] { o.toString().strip(), "" + rc };
		}
		List<String> parts = split(line, "&&", ";");
		boolean files = t != Target.HMC, model = false;
		for (int i = 0; i < parts.size(); i += 2)
			model |= isModel(t, split(parts.get(i), "|").get(0));
		if (files && !model)
			parts = List.of(line);
		for (int i = 0; i < parts.size(); i += 2) {
			if (i > 0 && rc != 0 && parts.get(i - 1).equals("&&"))
				continue;
			List<String> p = split(parts.get(i), "|");
			String head = p.get(0).trim(), tail = p.size() > 1 ? parts.get(i).substring(p.get(0).length() + 1) : null;
			String[] r;
			if (isModel(t, head)) {
				r = model(w, t, head);
				if (tail != null)
					r = sh(w, t, tail, r[0]);
			} else if (files)
				r = sh(w, t, parts.get(i), null);
			else
				r = new String[] { "HSCL8012 The command " + words(head).get(0) + " is not valid on this HMC.\n", "1" };
			o.append(r[0]);
			rc = Integer.parseInt(r[1]);
		}
		String s = o.toString();
		return new String[] { s.endsWith("\n") ? s.substring(0, s.length() - 1) : s, "" + rc };
	}

	static boolean isModel(Target t, String cmd) {
		List<String> ws = words(cmd);
		return !ws.isEmpty() && (t == Target.HMC || (t == Target.NIM ? NimCli.CMDS : ViosCli.ROOT_CMDS).contains(ws.get(0)));
	}

	/** Answers one command from the model, holding the World's monitor. */
	static String[] model(World w, Target t, String cmd) {
		List<String> a = words(cmd);
		try {
			String r;
			synchronized (w) {
				r = t == Target.HMC ? new HmcCli(w).run(a) : t == Target.NIM ? new NimCli(w).run(a) : ViosCli.root(w, a);
			}
			return new String[] { r.isEmpty() || r.endsWith("\n") ? r : r + "\n", "0" };
		} catch (Err e) {
			return new String[] { e.getMessage() + "\n", "1" };
		} catch (RuntimeException e) {
			return new String[] { "HSCL8012 An invalid parameter was entered: " + e + "\n", "1" };
		}
	}

	static final Pattern PATHS = Pattern.compile("(^|[\\s'\"=>])/(etc|export|tmp|home)(?=[/\\s'\"]|$)");

	/** Runs text with /bin/sh (stdin = input); on the NIM master or VIOS its paths are moved into their folder, and
	 * only there may files be written (cp, mv, rm, mkdir, touch, redirections). */
	static String[] sh(World w, Target t, String text, String input) {
		Path root = t == Target.NIM ? w.nimRoot : t == Target.VIOS ? w.viosRoot : Paths.get(".").toAbsolutePath();
		if (t != Target.HMC)
			text = PATHS.matcher(text).replaceAll("$1" + java.util.regex.Matcher.quoteReplacement(root.toString()) + "/$2");
		List<String> cs = split(text, "|", "&&", ";", "||", ">", ">>", "<");
		for (int i = 0; i < cs.size(); i += 2) {
			List<String> ws = words(cs.get(i));
			boolean to = i > 0 && cs.get(i - 1).startsWith(">");
			if (ws.isEmpty() || i > 0 && cs.get(i - 1).equals("<"))
				continue;
			String c = ws.get(0);
			if (!to && (!SH.contains(c) || text.contains("`") || text.contains("$(")))
				return new String[] { (t == Target.HMC ? "rbash: " : "ksh: ") + c + ": command not found\n", "127" };
			boolean write = to || WRITE.contains(c) || c.equals("sed") && ws.stream().anyMatch(x -> x.startsWith("-i"));
			for (String x : to ? ws.subList(0, 1) : ws.subList(1, ws.size()))
				if (!x.equals("/dev/null") && (x.startsWith("/") && !x.startsWith(root + "/") && (write || Files.exists(Paths.get(x)))
					|| write && (t == Target.HMC || x.contains("..") || x.startsWith("~") || x.replace("$$", "").contains("$"))))
					return new String[] { (t == Target.HMC ? "rbash: " : "ksh: ") + x + ": Permission denied\n", "1" };
		}
		try {
			ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", text).directory(root.toFile()).redirectErrorStream(true);
			Process p = pb.start();
			if (input != null)
				p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
			p.getOutputStream().close();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			p.getInputStream().transferTo(b);
			return new String[] { b.toString(StandardCharsets.UTF_8), "" + p.waitFor() };
		} catch (Exception e) {
			return new String[] { e.getMessage() + "\n", "1" };
		}
	}

	/** Splits at the given top-level separators (outside quotes); separators are kept as their own elements. */
	static List<String> split(String s, String... seps) {
		List<String> r = new ArrayList<>();
		int start = 0;
		char q = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (q != 0) {
				if (c == q)
					q = 0;
				else if (c == '\\' && q == '"')
					i++;
				continue;
			}
			if (c == '\'' || c == '"') {
				q = c;
				continue;
			}
			if (c == '\\') {
				i++;
				continue;
			}
			String hit = null;
			for (String sep : seps)
				if (s.startsWith(sep, i) && (hit == null || sep.length() > hit.length()))
					hit = sep;
			if (hit != null && !(hit.equals("|") && s.startsWith("||", i)) && !(hit.equals(">") && s.startsWith(">>", i))) {
				r.add(s.substring(start, i));
				r.add(hit);
				i += hit.length() - 1;
				start = i + 1;
			}
		}
		r.add(s.substring(start));
		return r;
	}

	/** Shell-like word splitting: blanks separate, quotes group and are removed, backslash escapes (in double quotes only $ ` " \ and newline). */
	static List<String> words(String s) {
		List<String> r = new ArrayList<>();
		StringBuilder b = null;
		char q = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (q == 0 && Character.isWhitespace(c)) {
				if (b != null)
					r.add(b.toString());
				b = null;
				continue;
			}
			if (b == null)
				b = new StringBuilder();
			if (q != 0 && c == q)
				q = 0;
			else if (q == 0 && (c == '\'' || c == '"'))
				q = c;
			else if (c == '\\' && i + 1 < s.length() && (q == 0 || q == '"' && "$`\"\\\n".indexOf(s.charAt(i + 1)) >= 0))
				b.append(s.charAt(++i));
			else
				b.append(c);
		}
		if (b != null)
			r.add(b.toString());
		return r;
	}

	/** Options of one command: valued (one word, repeatable), flags (no value), multi (words up to the next option). */
	static class Opts {
		final Map<String, List<String>> m = new LinkedHashMap<>();
		final List<String> pos = new ArrayList<>();

		Opts(List<String> a, String valued, String flags, String multi) throws Err {
			Set<String> v = Set.of(valued.split(" ")), f = Set.of(flags.split(" ")), mu = Set.of(multi.split(" "));
			for (int i = 1; i < a.size(); i++) {
				String k = a.get(i);
				if (!k.startsWith("-") || k.length() == 1) {
					pos.add(k);
					continue;
				}
				List<String> l = m.computeIfAbsent(k, x -> new ArrayList<>());
				if (f.contains(k))
					continue;
				if (mu.contains(k)) {
					while (i + 1 < a.size() && !a.get(i + 1).startsWith("-"))
						l.add(a.get(++i));
				} else if (v.contains(k)) {
					if (i + 1 >= a.size())
						throw new Err("HSCL8012 The option " + k + " of " + a.get(0) + " needs a value.");
					l.add(a.get(++i));
				} else
					throw new Err("HSCL8012 The option " + k + " is not valid for the command " + a.get(0) + ".");
			}
		}

		boolean has(String k) {
			return m.containsKey(k);
		}

		String get(String k) {
			List<String> l = m.get(k);
			return l == null || l.isEmpty() ? null : l.get(0);
		}

		String need(String k) throws Err {
			String s = get(k);
			if (s == null)
				throw new Err("HSCL8012 The option " + k + " is required.");
			return s;
		}

		List<String> all(String k) {
			return m.getOrDefault(k, List.of());
		}
	}

	/** One HMC listing line: k=v pairs joined by commas, a pair quoted when its value holds a comma. */
	static String kv(Map<String, String> r) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : r.entrySet()) {
			String s = e.getKey() + "=" + e.getValue();
			b.append(b.length() > 0 ? "," : "").append(s.contains(",") || s.contains("\"") ? "\"" + s + "\"" : s);
		}
		return b.toString();
	}

	/** HMC listing: applies --filter, then prints key=value lines or the -F fields. */
	static String list(List<Map<String, String>> rows, Opts o) throws Err {
		String fl = o.get("--filter");
		if (fl != null) {
			Map<String, List<String>> f = new LinkedHashMap<>();
			List<String> cur = null;
			for (String p : fl.replace("\"", "").split(",")) {
				int i = p.indexOf('=');
				if (i > 0)
					f.put(p.substring(0, i), cur = new ArrayList<>(List.of(p.substring(i + 1))));
				else if (cur != null)
					cur.add(p);
				else
					throw new Err("HSCL8012 The filter " + fl + " is not valid.");
			}
			List<Map<String, String>> keep = new ArrayList<>();
			for (Map<String, String> r : rows) {
				boolean ok = true;
				for (Map.Entry<String, List<String>> e : f.entrySet()) {
					String k = e.getKey();
					if (!k.endsWith("s"))
						throw new Err("HSCL8012 The filter " + k + " is not valid.");
					k = k.equals("profile_names") ? "name" : k.substring(0, k.length() - 1);
					String v = r.containsKey(k) ? r.get(k) : k.equals("lpar_name") ? r.get("name") : null;
					ok &= v != null && e.getValue().contains(v);
				}
				if (ok)
					keep.add(r);
			}
			rows = keep;
		}
		if (rows.isEmpty())
			return "No results were found.";
		StringBuilder b = new StringBuilder();
		String F = o.get("-F");
		for (Map<String, String> r : rows) {
			if (F == null)
				b.append(kv(r));
			else {
				String d = F.replaceAll("[A-Za-z0-9_]", "");
				d = d.isEmpty() ? "," : d.substring(0, 1);
				String sep = "";
				for (String k : F.split(Pattern.quote(d))) {
					String v = r.getOrDefault(k, "null");
					b.append(sep).append(v.contains(d) ? "\"" + v + "\"" : v);
					sep = d;
				}
			}
			b.append('\n');
		}
		return b.toString();
	}

	/** HMC number text: 1.0, 0.5, 0.05. */
	static String f(double x) {
		String s = new java.math.BigDecimal(x).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
		return s.contains(".") ? s : s + ".0";
	}

	static Map<String, String> row(Object... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], String.valueOf(kv[i + 1]));
		return m;
	}
}
