package com.welvedor.util;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Configuration and the log are reloaded on every POST, so all requests share whatever
 * configuration was loaded last.
 */
public class HttpTelnet extends HttpServlet {
    /*
     * HttpTelnet est une servlet Java qui permet à une applet de se connecter à
     * un service réseau (PAVI) au travers de HTTP.
     *
     * L'applet envoie des requêtes POST dont le premier octet est le verbe
     * indiquant l'action demandée à la servlet ; le socket ouvert vers le
     * service est conservé dans la session HTTP.
     */
    static final long serialVersionUID = 330L;

    /**
     * Text sent to the applet once the connection to the PAVI has been requested.
     */
    final static String strConnecting = "connecting ...";

    /**
     * This constant defined the name of the property file where HttpTelnet can retrieve the default parameters.
     */
    final static String PROPERTIES_FILE_NAME = "/httptelnet.properties";

    /**
     * This constant defined the default value for the socket's read timeout.
     */
    final static int SO_TIMEOUT = 100;

    /**
     * This constant identify the state to write data to peer.
     */
    final static char WRITE_STATE = 0x02;

    /**
     * This constant identify the state to open a socket connection to peer.
     */
    final static char OPEN_AND_READ_STATE = 0X03;

    /**
     * This constant identify the state to close a socket connection to peer.
     */
    final static char CLOSE_STATE  = 0X04;

    /**
     * This constant identify the Get Address state
     */
    final static char GET_ADDRESS_STATE = 0X05;

    /**
     * This constant identify the get Session ID state
    */
    final static char GET_SESSIONID_STATE = 0X06;

    /**
     * This constant identify the open connection with Load Balancer state
    */
    final static char OPEN_WITH_BALANCING_STATE = 0X07;

    /**
     * This constant identify the keep alive connection state
    */
    final static char KEEP_ALIVE_STATE = 0X08;

    /**
     * This variable contains the Property list
     */
    Properties properties;

    /**
     * Logger of the servlet.
     */
    Log log;

    /**
     * This variable contains the base URL for carioca.
     */
    String tasRoot = "http://localhost/carioca";

    /**
     * This variable contains the login of a user allowed to receive an "emulator" session.
     * This value should be kept secret and never displayed to the client.
     */
    String tasUserName = "admin";

    /**
     * This variable contains the password of a user allowed to receive an "emulator" session.
     * This value should be kept secret and never displayed to the client.
     */
    String tasUserPassword = "admin";

    /**
     * DNSCacheForCurrenHost :
     * This variable is used to not make replicate request to DNS Server for
     * Host Name retreiving
     */
    String DNSCacheForCurrentHost = "";

    /**
     * retourne la description de la servlet
     */
    public String getServletInfo() {
        return "Example HTTP gateway for Javelin & PAVI";
    }

    /**
     * Réalise l'initialisation de la servlet
     * e.g. assigne les variables d'instance.
     */
    public void init(ServletConfig config) throws ServletException {
        // initProperties must run first because it creates log, which the debug calls below use.
        initProperties();
        log.debug("===================================");
        log.debug(" HttpTelnet servlet is starting...");
        log.debug("===================================");
        if (log.logLevel != 0) {
            log.debug("Build version : " + buildVer.number());
        }
    }

    /**
     * This method search servlet configuration file and initialize the
     * associated <code>Properties</code> object.
     */
    private void initProperties() {
        // Emptying the cache makes getCurrentHost resolve the local host again after each reload
        // of the configuration.
        DNSCacheForCurrentHost = "";

        /////////////
        // PROPERTIES
        // Ouverture du fichier de propriété (options)
        // Note: le fichier est recherché dans le classpath
        // The file is loaded into a new local Properties object, and the log below is a new local
        // Log, which replace the fields only once complete, so a concurrent request never sees them
        // half set; if the load fails, the lookups below fall back to their defaults.
        Properties properties = new Properties();
        try {
            InputStream propsInputstream = getClass().getResourceAsStream(PROPERTIES_FILE_NAME);
            if (propsInputstream == null) throw new FileNotFoundException(PROPERTIES_FILE_NAME);
            properties.load(propsInputstream);
            propsInputstream.close();
        } catch (FileNotFoundException e) {
            System.out.println("Le fichier de configuration '" + PROPERTIES_FILE_NAME + "' "
                    + "de la servlet HttpTelnet est introuvable.");
        } catch (IOException e) {
            System.out.println("Impossible de lire le fichier de configuration '" + PROPERTIES_FILE_NAME + "' "
                    + "de la servlet HttpTelnet : " + e.getMessage());
        }

        // PROPERTIES
        ////////////

        // Configuration de l'objet journal (LOG)
        // on peut preciser une valeur pour la properties log.outputstream
        // (ex: log.outputstream=stdout, stderr ou un nom de fichier)
        String output = properties.getProperty("log.outputstream", "stdout");
        Log log;
        if (output.equalsIgnoreCase("stdout")) {
            log = new Log(System.out);
        } else if (output.equalsIgnoreCase("stderr")) {
            log = new Log(System.err);
        } else {
            log = new Log(output); // afficher les logs dans un fichier
        }

        // spécifier le format des lignes de log
        log.setLogStringFormat("[%l] %d %t - %T: %m" + Log.lineSeparator);
        // demande a avoir un nouveau fichier de log tous les jours
        log.createDailyLogFiles(true);
        try {
            // The level defaults to 3 when the key is absent; a non-numeric value such as "high"
            // gives 4 instead.
            log.logLevel = Integer.parseInt(properties.getProperty("log.level", "3"));
        } catch (NumberFormatException e) {
            log.logLevel = 4;
            log.warning("Unable to retrieve the loglevel properties; using default");
        }
        tasRoot = properties.getProperty("carioca.base.url", "http://localhost/carioca");
        log.debug("tasRoot: " + tasRoot);
        tasUserName = properties.getProperty("carioca.user.name", "admin");
        log.debug("tasUserName: " + tasUserName);
        tasUserPassword = properties.getProperty("carioca.user.password", "admin");
        // Only a mask is logged, so the password value never reaches the log output.
        log.debug("tasUserPassword: ********");
        this.properties = properties;
        this.log = log;

    }

    /**
     * Direct call as GET method will give an error
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // getSession creates a session if there is none, so even a refused GET ends by
        // invalidating one.
        HttpSession httpSession = request.getSession();
        String sessionID = httpSession.getId();

        response.setContentType("text/html");

        log.debug("#" + sessionID + " Attempting to access via the GET method; connection refused!");

        BufferedOutputStream output = new BufferedOutputStream(response.getOutputStream());
        String message = "<html><body>\n"
                + "<h1>HttpTelnet error</h1>\n"
                + "<p>The method GET is not allowed!<br>Use the method POST instead.</p>"
                + "</body></html>";
        output.write(message.getBytes());

        output.close();

        try {
            // A GET never keeps state; invalidate throws IllegalStateException if the session is
            // already invalid, and that is ignored.
            httpSession.invalidate();
        } catch (IllegalStateException e) { // already invalidated
            ;
        }

    }

    /**
     * This function verify if the hostname contains any illegal character.
     * The list of invalid characters is contained into the property file.
     * @param host    string that contains the hostname string to be analyzed
     * @param length  length of the string to be analyzed
     * @return <code>true</code>    if the hostname syntax is correct
     *         <code>false</code>   if the hostname contains illegal characters
     */
    protected boolean isHostSyntaxValid(String host, int length) {
        // The default set holds three characters: '@', '\' and '/'.
        String invalidChars = properties.getProperty("InvalidChars", "@\\/");

        //  On se contente de verifier que l'hostname ne comporte pas de caracteres
        // illegaux
        for (int i = 0; i < length; i++) {
            if (invalidChars.indexOf(host.charAt(i)) != -1) {
                //  Le caractere est illegal
                return false;
            }

        }
        return true;
    }

    /**
     * This function returns a readable name for a command, used in the logs.
     * @param idCommand : command request
     * @return        : verb corresponding to idCommand
     */
    private String getVerb(int idCommand) {
        // idCommand is an int and the char verb constants widen to it, so values 2 to 8 get names
        // and anything else, including 0xFFFF from an empty body, is "Unknown State".
        switch (idCommand) {
            case WRITE_STATE:
                return "Write State";
            case OPEN_AND_READ_STATE:
                return "Open and Read State";
            case CLOSE_STATE:
                return "Close State";
            case GET_ADDRESS_STATE:
                return "Get Address State";
            case GET_SESSIONID_STATE:
                return "Get Session Id State";
            case OPEN_WITH_BALANCING_STATE:
                return "Open With LoadBalancing State";
            case KEEP_ALIVE_STATE:
                return "Keep Alive State";
            default:
                return "Unknown State";
        }
    }

    /**
     * This function return the host string of the application server.
     * @return "n/a"  if no information about IP is available
     *         "hostname" if reverse.dns property is set to true else "hostname/IP"
     */
    String getCurrentHost() {
        try {
            // Dns Cache test:
            if (DNSCacheForCurrentHost.length() != 0) {
                return DNSCacheForCurrentHost;
            }

            // Dns Reverse test:
            if (properties.getProperty("reverse.dns", "false").equalsIgnoreCase("true")) {
                DNSCacheForCurrentHost = InetAddress.getLocalHost().getHostName();
            } else {
                DNSCacheForCurrentHost = InetAddress.getLocalHost().toString();
            }

            return DNSCacheForCurrentHost;
        } catch (UnknownHostException e) { // IP not found
            DNSCacheForCurrentHost = "";
            // "n/a" is returned but never cached.
            return "n/a";
        }
    }

    /**
     * this function is the code that moves the data between the applet and the TCPIP socket.
     * The first byte of the request body is the verb telling the servlet what to do (see code).
     * @param request to get telnet command
     * @param response to send back telnet values
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        HttpSession httpSession = null;
        String remoteAddr = "";
        String remoteHost = "";
        String userAgent = "";
        String sessionID = "";

        /*
         * GESTION SESSIONS
         *
         * Une session HTTP est ouverte par connexion et un socket vers le PAVI
         * est maintenu ouvert par session.
         */
        if (request == null) {
            log.debug("#unknown WARNING dopost(request, ...) input param is null");
            return;
        }
        if (response == null) {
            log.debug("#unknown WARNING dopost(..., response) input param is null");
            return;
        }

        // Reloading here means property changes take effect on the next POST without restarting
        // the servlet.
        initProperties();
        // Declaration session
        httpSession = request.getSession();
        sessionID = httpSession.getId();
        log.debug("#" + sessionID + " POST request");

        userAgent = request.getHeader("User-Agent");
        log.debug("User-Agent: \"" + userAgent + "\"");

        remoteAddr = request.getRemoteAddr();
        // Reverse Dns property test
        if (properties.getProperty("reverse.dns", "false").equalsIgnoreCase("true")) {
            remoteHost = request.getRemoteHost();
        } else {
            remoteHost = "n/a";
        }
        log.debug("Remote addresse: [" + remoteAddr + "], Remote host: [" + remoteHost + "]");
        /**
         * The socket to the PAVI is kept as an attribute of the session.
         */
        Socket socket = (Socket) httpSession.getAttribute("socket");

        // TRAITEMENT DE LA REQUETE
        try {

            InputStream socketIn = null;
            OutputStream socketOut;
            byte[] lBuffer;
            byte[] rBuffer;
            byte[] buffer;
            String writeBuffer;
            int nbBytes;
            int rnbBytes;

            InputStream requestIn = request.getInputStream();
            OutputStream responseOut = response.getOutputStream();

            // The verb is the first body byte; read returns -1 on an empty body, which casts to
            // 0xFFFF and reaches the default branch. The rest of the body stays in requestIn for
            // the verb handlers.
            char javelinRequest = (char) requestIn.read();

            log.debug("#" + sessionID + " Handling command " + getVerb(javelinRequest));
            switch (javelinRequest) {
                // CAS WRITE_STATE
                /*************************************************************************/
                /** WRITE_STATE                                                         **/
                /** Ecriture dans le socket des donnees envoyees par l'applet           **/
                /*************************************************************************/
                case WRITE_STATE:
                    if (socket == null) {
                        log.error("Has lost PAVI connection: unable to handle data from applet");
                        break;
                    }

                    socketOut = socket.getOutputStream();

                    // Headers are set before any output because they are ignored once the response
                    // is committed.
                    response.setContentLength(0);

                    response.setHeader("Pragma", "no-cache");
                    response.setHeader("Cache-Control", "no-cache");
                    response.setDateHeader("Expires", 0);

                    try {
                        /*
                        * receiving a string in a buffer; read it and send it to the target
                        */
                        buffer = new byte[4096];

                        nbBytes = 0;
                        // The body is read to its end, buffer.length bytes at most at a time.
                        while ((nbBytes = requestIn.read(buffer, 0, buffer.length)) > 0) {
                            socketOut.write(buffer, 0, nbBytes);
                            socketOut.flush();
                            if (log.logLevel >= 6) {
                                writeBuffer = "";
                                for (int i = 0; i < nbBytes; i++) {
                                    // Integer.toHexString sign-extends the byte, so 0x80 is logged
                                    // as "ffffff80" while 0x41 is logged as "41".
                                    writeBuffer = writeBuffer + Integer.toHexString(buffer[i]) + " ";
                                }
                                log.debug("#" + sessionID + " Write buffer:\n" + writeBuffer);
                            }
                        }
                    } catch (InterruptedIOException e) {
                        // InterruptedIOException, which covers socket timeouts, is ignored, and
                        // the reply is still the empty body set above.
                        ;
                    } catch (Exception e) {
                        log.exception(e, "#" + sessionID + " Unexpected exception in case " + WRITE_STATE);
                    } // end of case WRITE_STATE

                    break;

                // CAS OPEN_AND_READ_STATE
                /*************************************************************************/
                /* OPEN_AND_READ_STATE                                                   */
                /* ouverture de la connection vers le PAVI puis relais des donnees       */
                /* du PAVI vers l'applet                                                 */
                /*************************************************************************/
                /* OPEN_WITH_BALANCING_STATE                                             */
                /* Comme OPEN_AND_READ_STATE, avec en plus l'entete LoadBalancingAddress */
                /*************************************************************************/
                case OPEN_AND_READ_STATE:
                case OPEN_WITH_BALANCING_STATE:
                    try {
                        /*
                        * openning socket to target e.g. javelin
                        */
                        log.debug("#" + sessionID + " Connecting to the PAVI");

                        String servletPath = request.getServletPath();

                        log.debug("#" + sessionID + " Servlet path: " + servletPath);

                        String key = "default";
                        try {
                            // The key is the servlet path between the leading '/' and the first
                            // '.', e.g. "/pavi.tel" gives "pavi"; a path without '.' makes
                            // substring throw and keeps "default".
                            key = servletPath.substring(1, servletPath.indexOf("."));
                        } catch (IndexOutOfBoundsException e) {
                        }

                        log.debug("#" + sessionID + " Key: " + key);

                        // The property value must have the form "host:port"; the default points at
                        // localhost port 513.
                        String server = properties.getProperty(key, "localhost:513");
                        int i = server.indexOf(":");
                        String sPort = server.substring(i + 1);
                        server = server.substring(0, i);

                        int port = 513;
                        try {
                            // A non-numeric port, as in "srv:abc", keeps 513.
                            port = Integer.parseInt(sPort);
                        } catch (NumberFormatException e) {
                        }

                        log.debug("#" + sessionID + " PAVI server: " + server);
                        log.debug("#" + sessionID + " PAVI port: " + port);

                        socket = new Socket(server, port);
                        log.debug("#" + sessionID + " PAVI opened");

                        // Reads now block for at most 100 ms before throwing
                        // InterruptedIOException, which the relay loop below catches before
                        // polling again.
                        socket.setSoTimeout(SO_TIMEOUT);
                        // Stored in the session so later WRITE_STATE and CLOSE_STATE requests of
                        // the same session reach this socket.
                        httpSession.setAttribute("socket", socket);

                    } catch (Exception e) {

                        try {
                            // A failed connection ends the session, so the client has to start a
                            // new one.
                            httpSession.invalidate();
                        } catch (IllegalStateException e1) {
                        }

                        log.exception(e, "#" + sessionID + " Unexpected exception in case " + OPEN_AND_READ_STATE
                                + " during connection to the PAVI");
                        response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
                        break;

                    } // end of OPEN_AND_READ_STATE try

                    // These must be set before the first flush below, because after that the
                    // response is committed and further headers are lost.
                    response.setHeader("Pragma", "no-cache");
                    response.setHeader("Cache-Control", "no-cache");
                    response.setDateHeader("Expires", 0);
                    // Reports which gateway host serves the client, as "hostname" or "hostname/IP"
                    // depending on reverse.dns.
                    response.setHeader("HttpTelnetHostName", getCurrentHost());

                    /** ************************************************************************** */
                    /** PAR RAPPORT A OPEN_AND_READ_STATE ON AJOUTE UNE ENTETE HTTP                */
                    /** ************************************************************************** */
                    if (javelinRequest == OPEN_WITH_BALANCING_STATE) {
                        String getAddressStr = properties.getProperty("LoadBalancingAddress", "");
                        // An address containing any invalid character is replaced by an empty
                        // string, the same value sent when no address is configured.
                        if (!isHostSyntaxValid(getAddressStr, getAddressStr.length())) {
                            log.debug("#" + sessionID + " character not allowed in LoadBalancingAddress");
                            getAddressStr = "";
                        }

                        if (getAddressStr.length() == 0) {
                            log.debug("#" + sessionID + " NO new Address is specified");
                        } else {
                            log.debug("#" + sessionID + " new Address is " + getAddressStr);
                        }

                        response.setHeader("LoadBalancingAddress", getAddressStr);
                    }

                    socketIn = socket.getInputStream();

                    // The char length equals the byte count only because the text is ASCII.
                    responseOut.write(strConnecting.getBytes(), 0, strConnecting.length());
                    response.flushBuffer();

                    rBuffer = new byte[4096];
                    // This request stays open for the whole PAVI connection and streams every
                    // chunk to the client; the loop ends only when the PAVI closes the stream or
                    // an IOException such as a client disconnect occurs.
                    while (true) {
                        try {
                            //
                            // balayage cyclique socket/HTTP
                            //
                            while ((rnbBytes = socketIn.read(rBuffer, 0, rBuffer.length)) > 0) {
                                responseOut.write(rBuffer, 0, rnbBytes);
                                response.flushBuffer();
                            }
                            // read returns -1 only at end of stream, meaning the PAVI closed the
                            // connection; it never returns 0 for a non-empty buffer.
                            if (rnbBytes == -1) {
                                log.warning("#"
                                        + sessionID
                                        + " Has lost PAVI connection: unable to read data from PAVI");
                                try {
                                    socketIn.close();
                                    socket.close();
                                    httpSession.invalidate();
                                    break;
                                } catch (IllegalStateException e) { // already invalidated
                                    break;
                                }
                            }

                        } catch (InterruptedIOException e) {
                            // A timeout only means no data arrived in the last 100 ms, so the loop
                            // polls again.
                            ;
                        } catch (IOException e) {
                            log.warning("#" + sessionID + " Disconnected by peer");
                            try {
                                socket.close();
                                httpSession.invalidate();
                                break;
                            } catch (IllegalStateException e1) { // already invalidated
                                break;
                            }
                        } catch (Exception e) {
                            // Other exceptions are logged and the loop keeps running.
                            log.exception(e, "#" + sessionID + " Unexpected exception in case "
                                    + OPEN_AND_READ_STATE);
                        }
                    } // end of while - detect connection closed

                    break;

                // CAS CLOSE_STATE
                /*********************************************************************/
                /* CLOSE_STATE                                                       */
                /* fermeture de la connection                                        */
                /*********************************************************************/
                case CLOSE_STATE:
                    log.message("#" + sessionID + " Closing socket");
                    try {
                        if (socket != null) {
                            // Closing the socket here makes the long-running open request see end
                            // of stream or an IOException and leave its relay loop.
                            socket.close();
                        }
                        try {
                            httpSession.invalidate();
                        } catch (IllegalStateException e1) {
                        }

                    } catch (Exception e) {
                        log.exception(e, "#" + sessionID + " Unexpected exception in case CLOSE_STATE");
                    }

                    log.warning("#" + sessionID + " exiting Close");
                    break;

                // CAS GET LoadBalancingAddress STATE
                /******************************************************************/
                /* GET_ADDRESS_STATE                                              */
                /* retourne l'adresse LoadBalancingAddress configuree (eventuel-  */
                /* lement vide) puis detruit la session                           */
                /******************************************************************/
                case GET_ADDRESS_STATE:
                    // Answered without any PAVI connection; the session is invalidated afterward,
                    // so this verb never leaves state behind.
                    String getAddressStr = "";
                    try {
                        response.setHeader("Pragma", "no-cache");
                        response.setHeader("Cache-Control", "no-cache");
                        response.setDateHeader("Expires", 0);

                        getAddressStr = properties.getProperty("LoadBalancingAddress", "");
                        if (!isHostSyntaxValid(getAddressStr, getAddressStr.length())) {
                            log.debug("#" + sessionID + " character not allowed in LoadBalancingAddress");
                            getAddressStr = "";
                        }

                        if (getAddressStr.length() == 0) {
                            log.debug("#" + sessionID + " NO new Address is specified");
                        } else {
                            log.debug("#" + sessionID + " new Address is " + getAddressStr);
                        }

                        response.setHeader("LoadBalancingAddress", getAddressStr);
                        // The content length equals the string length, which is 0 when no address
                        // is configured; in that case no body is written.
                        response.setContentLength(getAddressStr.length());

                        if (getAddressStr.length() > 0) {
                            responseOut.write(getAddressStr.getBytes(), 0, getAddressStr.length());
                        }
                        response.flushBuffer();
                    } catch (Exception e) {
                        log.exception(e, "#" + sessionID + " getProperty Get_ADDRESS_STATE");
                    }

                    try {
                        httpSession.invalidate();
                    } catch (IllegalStateException e1) { // already invalidated
                      ;
                    }
                    break;

                /********************************************************** */
                /** KEEP_ALIVE_STATE                                       **/
                /** Keep/Alive Process                                     **/
                /********************************************************** */
                case KEEP_ALIVE_STATE:
                    try {
                        log.debug("#" + sessionID + " KEEPALIVE_STATE");

                        // The rest of the body is read only for hex logging at level 6 or above;
                        // otherwise it is left unread.
                        if (log.logLevel >= 6)
                        {
                            if ((rnbBytes = requestIn.available()) > 0) {
                                lBuffer = new byte[rnbBytes];
                                if ((rnbBytes = requestIn.read(lBuffer, 0, rnbBytes)) > 0 && log.logLevel >= 6) {
                                    writeBuffer = "";
                                    for (int i = 0; i < rnbBytes; i++) {
                                        writeBuffer = writeBuffer + Integer.toHexString(lBuffer[i]) + " ";
                                    }
                                    log.debug("Keep Alive:" + writeBuffer + "\r\n");
                                }
                            }
                        }
                        response.setHeader("Pragma", "no-cache");
                        response.setHeader("Cache-Control", "no-cache");
                        response.setDateHeader("Expires", 0);
                        // The reply is always an empty body with no-cache headers.
                        response.setContentLength(0);
                        response.flushBuffer();
                    } catch (Exception e) {
                        log.exception(e, "#" + sessionID + " KEEPALIVE_STATE");
                    }

                    break;

                case GET_SESSIONID_STATE:
                    // No body is written; the only effect of this verb is the getSession call
                    // above.
                    break;

                default:
                    log.error("#" + sessionID + " Unknown Javelin request ('" + javelinRequest + "')");
            } // fin du switch

        } catch (Exception e) {
            // Any exception that escapes a verb handler ends up here, and the client keeps
            // whatever was already written.
            log.exception(e, "#" + sessionID + " Unexpected exception in doPost()");
        }

    } // end of dopost()

}
