package nz.co.aldazo.hms2.connection.global.request;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import net.zalnoren.BadRequestException;

/**
 * Turns request beans into HTTP request parameters.
 */
public final class RequestBeanUtils {

    private RequestBeanUtils() {
    }

    /**
     * Builds the query string of a request bean: one <code>name=value</code> pair, URL-encoded, for
     * each readable property that is set, joined by <code>&amp;</code>. A {@link RequestProperty}
     * gives its value; a property that is itself a data bean (its class is in this package) gives its
     * own properties, named <code>property.name</code>; any other value gives its string form.
     *
     * @throws BadRequestException if the bean cannot be read
     */
    public static String toHttpRequestParameters(Object bean) throws BadRequestException {
        StringBuilder parameters = new StringBuilder();
        appendParameters(parameters, "", bean);
        return parameters.toString();
    }

    private static void appendParameters(StringBuilder parameters, String prefix, Object bean) throws BadRequestException {
        try {
            // Stopping at Object leaves out getClass, so no class parameter is sent.
            BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
            // Parameters follow the introspector's property order, not the field order.
            for (PropertyDescriptor descriptor : info.getPropertyDescriptors()) {
                Method getter = descriptor.getReadMethod();
                // Properties without a getter are skipped.
                if (getter == null) {
                    continue;
                }
                Object value = getter.invoke(bean);
                if (value instanceof RequestProperty) {
                    // A RequestProperty is sent as its value, and left out when that value is
                    // null.
                    value = ((RequestProperty) value).getValue();
                }
                if (value == null) {
                    continue;
                }
                String name = prefix + descriptor.getName();
                // Beans of this package are flattened with a dotted prefix, for example
                // resultDetail.jmsSentCount=3; ConnectionStatusType is in this package but is sent
                // as its text.
                if (value.getClass().getPackage() == RequestBeanUtils.class.getPackage()
                        && !(value instanceof ConnectionStatusType)) {
                    appendParameters(parameters, name + ".", value);
                    continue;
                }
                // Nested calls share this builder, so an ampersand goes only before the second and
                // later pairs.
                if (parameters.length() > 0) {
                    parameters.append('&');
                }
                // URLEncoder uses form encoding, so a space becomes a plus sign.
                parameters.append(URLEncoder.encode(name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
        } catch (BadRequestException e) {
            // Rethrown as it is so a failure in a nested bean is not wrapped again.
            throw e;
        } catch (UnsupportedEncodingException e) {
            throw new BadRequestException("Cannot encode request " + bean.getClass().getName(), e);
        } catch (Exception e) {
            // Covers introspection and getter failures, including exceptions thrown by the getter
            // itself.
            throw new BadRequestException("Cannot read request " + bean.getClass().getName(), e);
        }
    }
}
