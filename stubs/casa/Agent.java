/* Stand-in for the agent platform's Agent. Agents live in one process, found by port
 * (CASAProcess), and one thread per agent runs its messages, deferred tasks and typed commands
 * in turn. Every message sent is printed as one "msg" line. A request with act a-b-c runs the
 * receiver's performABC, whose PerformDescriptor becomes the reply (agree, or failure for a
 * negative status); a reply goes to the sendRequestAndWait that waits for it, else to the
 * sender's receiveABC. An inform (the built-in typed command agent.tell) or a query-ref carries
 * a typed command that the receiver evaluates. */
package casa;

import casa.abcl.ParamsMap;
import casa.ui.AgentUI;

import jade.semantics.lang.sl.grammar.Term;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Agent {
  /** The typed commands of every class seen by createCasaLispOperators, by lower-case name. */
  private static final Map<String,Method> operators = new ConcurrentHashMap<String,Method>();
  private static final AtomicInteger messageIds = new AtomicInteger();
  /** A "string" (group 1), a parenthesis, or a name or integer. */
  private static final Pattern TOKEN = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"|[()]|[^\\s()\"]+");
  private static final Object END_OF_LIST = new Object();

  static {
    createCasaLispOperators(Agent.class);
  }

  public AgentUI primaryUI;
  final String name;
  final int port;
  private final ScheduledThreadPoolExecutor queue;
  private volatile Thread thread;
  private final Map<String,CompletableFuture<MLMessage>> waiting =
    new ConcurrentHashMap<String,CompletableFuture<MLMessage>>();

  public Agent(ParamsMap params, AgentUI ui) throws Exception {
    primaryUI = ui;
    name = (String) params.getJavaObject("NAME");
    port = (Integer) params.getJavaObject("PORT");
    queue = new ScheduledThreadPoolExecutor(1, task -> {
      thread = new Thread(task, name);
      thread.setDaemon(false); // keeps the process alive while the agent runs
      return thread;
    });
  }

  public static void createCasaLispOperators(Class<?> cls) {
    for (Method method : cls.getDeclaredMethods()) {
      LispAccessible accessible = method.getAnnotation(LispAccessible.class);
      if (accessible != null) operators.put(accessible.name().toLowerCase(), method);
    }
  }

  public URLDescriptor getURL() {
    return new URLDescriptor(port);
  }

  /** Called once the agent is registered: starts its thread. */
  public void initializeAfterRegistered(boolean isRegistered) {
    queue.prestartCoreThread();
  }

  /** Leaves the process: no more messages or deferred tasks run. */
  public void pendingFinishRun() {
    CASAProcess.finished(this);
    queue.shutdown();
  }

  public void println(String tag, String msg) {
    System.out.println("[" + name + "] " + tag + ": " + msg);
  }

  public void println(String tag, String msg, Throwable e) {
    println(tag, msg + ": " + e);
  }

  public void defer(Runnable task, long ms) {
    try {
      queue.schedule(task, ms, TimeUnit.MILLISECONDS);
    } catch (RejectedExecutionException e) { } // finished
  }

  /** The built-in (agent.tell ":port" "(command ...)"): an inform whose content the agent at that
    * port evaluates. */
  @LispAccessible(name = "agent.tell")
  public void tell(String url, String command) throws Exception {
    sendMessage("inform", "tell", URLDescriptor.make(url), "content", command);
  }

  public void sendMessage(String performative, String act, URLDescriptor to, String... keyValues) {
    MLMessage msg = MLMessage.getNewMLMessage("performative", performative, "act", act,
                                              "receiver", to.toString());
    msg.putAll(MLMessage.getNewMLMessage(keyValues));
    send(msg);
  }

  /** Status 0 with the reply, -1 for a failure reply or no agent at the receiver's port, -2 when
    * no reply comes within timeout ms. */
  public StatusObject<MLMessage> sendRequestAndWait(MLMessage msg, long timeout) {
    String id = name + "-" + messageIds.incrementAndGet();
    CompletableFuture<MLMessage> reply = new CompletableFuture<MLMessage>();
    waiting.put(id, reply);
    msg.put("reply-with", id);
    try {
      if (!send(msg))
        return new StatusObject<MLMessage>(-1, "no agent at " + msg.getParameter("receiver"), null);
      MLMessage answer = reply.get(timeout, TimeUnit.MILLISECONDS);
      boolean failed = "failure".equals(answer.getParameter("performative"));
      return new StatusObject<MLMessage>(failed ? -1 : 0, answer.getContent(), answer);
    } catch (TimeoutException e) {
      return new StatusObject<MLMessage>(-2, "no reply within " + timeout + "ms", null);
    } catch (InterruptedException | ExecutionException e) {
      return new StatusObject<MLMessage>(-1, e.toString(), null);
    } finally {
      waiting.remove(id);
    }
  }

  /** Asks the agent at to to evaluate expression: one Term per comma-separated field of the
    * printed answer, or null on failure or timeout. */
  public Collection<Term> queryRef(URLDescriptor to, String expression, long timeout) {
    StatusObject<MLMessage> answer = sendRequestAndWait(MLMessage.getNewMLMessage(
        "performative", "query-ref", "act", "query-ref", "receiver", to.toString(),
        "content", expression), timeout);
    if (answer.getStatusValue() < 0) return null;
    Collection<Term> terms = new ArrayList<Term>();
    for (String field : answer.getObject().getContent().split(",")) terms.add(new Term(field.trim()));
    return terms;
  }

  /** Prints msg and hands it to the agent at its receiver's port; false when there is none. */
  boolean send(MLMessage msg) {
    msg.put("sender", getURL().toString());
    println("msg", msg.toString(false));
    try {
      Agent to = CASAProcess.agentAt(URLDescriptor.make(msg.getParameter("receiver")).port);
      if (to == null) return false;
      CompletableFuture<MLMessage> waiter =
        msg.containsKey("in-reply-to") ? to.waiting.get(msg.getParameter("in-reply-to")) : null;
      if (waiter != null) waiter.complete(msg);
      else to.queue.execute(() -> to.handle(msg));
      return true;
    } catch (Exception e) {
      println("error", "cannot deliver " + msg.toString(false), e);
      return false;
    }
  }

  /** Runs on this agent's thread. */
  private void handle(MLMessage msg) {
    String performative = msg.getParameter("performative");
    if (performative.equals("inform") && !msg.containsKey("in-reply-to")) { // agent.tell
      abclEval(msg.getContent(), null);
      return;
    }
    if (!performative.equals("request") && !performative.equals("query-ref")) {
      try {
        invokeAct("receive", msg);
      } catch (NoSuchMethodException e) { // nobody takes this reply
      } catch (Exception e) {
        println("error", "Agent.handle " + msg.toString(false), e);
      }
      return;
    }
    MLMessage reply = MLMessage.getNewMLMessage("performative", "failure", "act", msg.getParameter("act"),
                                                "receiver", msg.getParameter("sender"));
    if (msg.containsKey("reply-with")) reply.put("in-reply-to", msg.getParameter("reply-with"));
    try {
      if (performative.equals("query-ref")) {
        reply.put("content", String.valueOf(eval(msg.getContent())));
        reply.put("performative", "inform");
      } else {
        PerformDescriptor descriptor = (PerformDescriptor) invokeAct("perform", msg);
        if (descriptor == null || descriptor.getStatusValue() >= 0) reply.put("performative", "agree");
        if (descriptor != null) reply.putAll(descriptor);
      }
    } catch (Exception e) {
      reply.put("content", e.toString());
    }
    send(reply);
  }

  /** Runs this agent's method prefix+ABC for act a-b-c, with the message, or with its content
    * where the method takes a String. */
  private Object invokeAct(String prefix, MLMessage msg) throws Exception {
    StringBuilder methodName = new StringBuilder(prefix);
    for (String part : msg.getParameter("act").split("-"))
      if (!part.isEmpty()) methodName.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
    for (Method method : getClass().getMethods())
      if (method.getName().contentEquals(methodName) && method.getParameterCount() == 1) {
        Class<?> type = method.getParameterTypes()[0];
        if (type == MLMessage.class) return invoke(method, this, msg);
        if (type == String.class) return invoke(method, this, msg.getContent());
      }
    throw new NoSuchMethodException(getClass().getName() + "." + methodName);
  }

  /** Evaluates one typed command, "(operator arg ...)"; an error is answered as a message. */
  public Object abclEval(String command, ParamsMap params) {
    try {
      return eval(command);
    } catch (Exception e) {
      return "error: " + e;
    }
  }

  private Object eval(String command) throws Exception {
    Object form = read(TOKEN.matcher(command));
    if (form == END_OF_LIST) throw new ParseException("unexpected ) in " + command, 0);
    return evalForm(form);
  }

  /** Reads a "string", an integer, a name, or a list of these up to its closing parenthesis. */
  private static Object read(Matcher tokens) throws ParseException {
    if (!tokens.find()) throw new ParseException("unexpected end of command", 0);
    if (tokens.group(1) != null) return tokens.group(1).replaceAll("\\\\(.)", "$1");
    String token = tokens.group();
    if (token.equals(")")) return END_OF_LIST;
    if (token.equals("(")) {
      List<Object> list = new ArrayList<Object>();
      for (Object element; (element = read(tokens)) != END_OF_LIST; ) list.add(element);
      return list;
    }
    try {
      return Integer.valueOf(token);
    } catch (NumberFormatException e) {
      return token;
    }
  }

  /** Evaluates the arguments, then runs the operator on the agent of this process whose class
    * declares it, on that agent's thread. */
  private Object evalForm(Object form) throws Exception {
    if (!(form instanceof List)) return form;
    List<?> list = (List<?>) form;
    if (list.isEmpty()) throw new ParseException("empty command", 0);
    String operator = String.valueOf(list.get(0)).toLowerCase();
    Object[] args = new Object[list.size() - 1];
    for (int i = 0; i < args.length; i++) args[i] = evalForm(list.get(i + 1));
    Method method = operators.get(operator);
    if (method == null) throw new NoSuchMethodException("unknown operator " + operator);
    if (args.length != method.getParameterCount())
      throw new IllegalArgumentException(operator + " takes " + method.getParameterCount() + " arguments, not "
                                         + args.length);
    for (int i = 0; i < args.length; i++)
      args[i] = method.getParameterTypes()[i] == int.class ? Integer.valueOf(String.valueOf(args[i]))
                                                            : String.valueOf(args[i]);
    Agent target = method.getDeclaringClass().isInstance(this) ? this : null;
    for (Agent agent : CASAProcess.agents())
      if (target == null && method.getDeclaringClass().isInstance(agent)) target = agent;
    if (target == null) throw new IllegalStateException("no agent here runs " + operator);
    Agent on = target;
    return on.runOnThread(() -> invoke(method, on, args));
  }

  private Object runOnThread(Callable<Object> task) throws Exception {
    if (Thread.currentThread() == thread) return task.call();
    try {
      return queue.submit(task).get();
    } catch (ExecutionException e) {
      throw (Exception) e.getCause();
    }
  }

  private static Object invoke(Method method, Object target, Object... args) throws Exception {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }
  }
}
