/*
 * Attaches a CSIv2 login to each outgoing CORBA request. pre_init keeps the ORB and a CDR
 * encapsulation codec and registers this same object as the client request interceptor, so it must
 * run before any send_request. send_request reads the calling thread's subject from
 * SecurityContext, takes one DefaultEASPrincipal and one EASPasswordCredential from it, and packs
 * user name, password and realm into a GSSUP InitialContextToken. That token is CDR-encoded,
 * wrapped by frame in GSS-API framing, and put into an EstablishContext with no identity token and
 * no authorization elements. The result is sent as service context 15; a thread lacking a subject,
 * principal or password credential sends no such context.
 */
package com.obnefen.eas.csi;

import com.obnefen.eas.security.DefaultEASPrincipal;
import com.obnefen.eas.security.EASPasswordCredential;
import com.obnefen.eas.security.SecurityContext;
import com.sun.corba.ee.org.omg.CSI.AuthorizationElement;
import com.sun.corba.ee.org.omg.CSI.EstablishContext;
import com.sun.corba.ee.org.omg.CSI.IdentityToken;
import com.sun.corba.ee.org.omg.CSI.SASContextBody;
import com.sun.corba.ee.org.omg.CSI.SASContextBodyHelper;
import com.sun.corba.ee.org.omg.GSSUP.InitialContextToken;
import com.sun.corba.ee.org.omg.GSSUP.InitialContextTokenHelper;
import com.sun.corba.ee.spi.legacy.interceptor.ORBInitInfoExt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.security.auth.Subject;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * ORB initializer that registers itself as client request interceptor: each request sent while
 * SecurityContext has a subject carries that subject's login as a CSIv2 EstablishContext with a
 * GSSUP initial context token.
 */
public class PortableCSILoader extends LocalObject implements ORBInitializer,
        ClientRequestInterceptor {
    /** The CSIv2 SecurityAttributeService service context id. */
    public static final int SECURITY_ATTRIBUTE_SERVICE = 15;

    /** DER encoding of the GSSUP mechanism OID, GSSUPMechOID.value (2.23.130.1.1.1). */
    static final byte[] GSSUP_OID = {0x06, 0x06, 0x67, (byte) 0x81, 0x02, 0x01, 0x01, 0x01};

    /**
     * Set once in pre_init and read by every send_request; both are null until the ORB has run
     * this initializer.
     */
    ORB orb;
    Codec codec;

    public void pre_init(ORBInitInfo info) {
        try {
            orb = ((ORBInitInfoExt) info).getORB();
            // GIOP 1.2 CDR encapsulation, so the server side has to decode the context and the
            // inner token with this same encoding.
            codec = info.codec_factory().create_codec(
                    new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
            info.add_client_request_interceptor(this);
        } catch (Exception e) {
            // Any failure here, including a ClassCastException when info is not an ORBInitInfoExt,
            // is reported as INITIALIZE with the cause's text.
            throw new org.omg.CORBA.INITIALIZE("CSI interceptor not registered: " + e);
        }
    }

    public void post_init(ORBInitInfo info) {
    }

    public void send_request(ClientRequestInfo ri) {
        Subject subject = SecurityContext.getCurrentSubject();
        // No subject means the request goes out without a login, silently.
        if (subject == null)
            return;
        // getPrincipals(Class) also returns subclasses, so the cast holds. With several matching
        // principals the set's iterator order decides which one is sent.
        DefaultEASPrincipal principal = (DefaultEASPrincipal) first(
                subject.getPrincipals(DefaultEASPrincipal.class).iterator());
        EASPasswordCredential credential = (EASPasswordCredential) first(
                subject.getPrivateCredentials(EASPasswordCredential.class).iterator());
        // Both parts are required; a subject holding a principal but no password credential sends
        // no login at all.
        if (principal == null || credential == null)
            return;
        try {
            Any token = orb.create_any();
            // A null user name, password or realm becomes a zero-length field through bytes
            // instead of failing.
            InitialContextTokenHelper.insert(token, new InitialContextToken(
                    bytes(principal.getName()), bytes(credential.getPassword()),
                    bytes(principal.getRealmName())));
            IdentityToken identity = new IdentityToken();
            // The absent identity token means the client asserts no identity beyond the one it
            // authenticates with.
            identity.absent(true);
            SASContextBody body = new SASContextBody();
            body.establish_msg(new EstablishContext(0, new AuthorizationElement[0], identity,
                    frame(codec.encode_value(token))));
            Any sas = orb.create_any();
            SASContextBodyHelper.insert(sas, body);
            // With replace false, a second context with id 15 on the same request raises
            // BAD_INV_ORDER instead of overwriting the first.
            ri.add_request_service_context(new ServiceContext(SECURITY_ATTRIBUTE_SERVICE,
                    codec.encode_value(sas)), false);
        } catch (Exception e) {
            // Throwing from send_request aborts the call, so a login that cannot be encoded stops
            // the request rather than sending it without one.
            throw new org.omg.CORBA.NO_PERMISSION("CSI login not encoded: " + e);
        }
    }

    /**
     * Returns null for an empty iterator, which send_request then checks.
     */
    static Object first(Iterator iterator) {
        return iterator.hasNext() ? iterator.next() : null;
    }

    static byte[] bytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * GSS-API token framing: tag 0x60, DER length, the mechanism OID, then the inner token.
     */
    static byte[] frame(byte[] inner) {
        // Counts the OID and the inner token, but not the tag byte or the length bytes themselves.
        int length = GSSUP_OID.length + inner.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x60);
        // Short form for lengths up to 127: an inner token of 20 bytes gives 28, written as the
        // single byte 0x1c.
        if (length < 128) {
            out.write(length);
        } else {
            // Long form: 0x80 plus the count of length bytes, then the length big-endian. An inner
            // token of 300 bytes gives 308 (0x134), written as 0x82 0x01 0x34; write(int) keeps
            // only the low 8 bits of each shift.
            int n = length < 256 ? 1 : length < 65536 ? 2 : 3;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                out.write(length >> (8 * i));
        }
        out.write(GSSUP_OID, 0, GSSUP_OID.length);
        out.write(inner, 0, inner.length);
        return out.toByteArray();
    }

    public void send_poll(ClientRequestInfo ri) {
    }

    public void receive_reply(ClientRequestInfo ri) {
    }

    public void receive_exception(ClientRequestInfo ri) {
    }

    public void receive_other(ClientRequestInfo ri) {
    }

    public String name() {
        return "PortableCSILoader";
    }

    public void destroy() {
    }
}
