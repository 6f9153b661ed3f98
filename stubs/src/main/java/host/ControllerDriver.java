/* Part of the host runner: posts a request body to an OpenAPI controller method found by its route and prints the CustomApiResult. */
package host;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.OpenApiFile;

/*
 * Data file keys: "route" (class @ApiMapping + method @ApiPostMapping/@ApiMapping, e.g. "/er_annexmiddle/save")
 * and "body" (the JSON request body). A parameter marked @ApiRequestBody gets the whole body; a parameter
 * marked @ApiParam gets the body's field named by the annotation's value (or else by the parameter's name).
 * An OpenApiFile parameter gets the data file's "file": {"fileName", "fileData" (Base64)}.
 */
public class ControllerDriver implements Run.Driver {

    @Override
    public void drive(JSONObject spec, Object plugin) throws Exception {
        String route = spec.getString("route");
        JSONObject body = spec.getJSONObject("body");
        Method method = find(plugin.getClass(), route);
        if (method == null) {
            Run.println("no controller method at " + route);
            return;
        }
        Parameter[] params = method.getParameters();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            args[i] = params[i].getType() == OpenApiFile.class ? file(spec.getJSONObject("file")) : bind(params[i], body);
        }
        Run.println("POST " + route + " -> " + method.getName());
        Object result = method.invoke(plugin, args);
        Run.println("result: " + JSON.toJSONString(result, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
    }

    private static Method find(Class<?> cls, String route) {
        ApiMapping base = cls.getAnnotation(ApiMapping.class);
        String prefix = base == null ? "" : trim(base.value());
        for (Method m : cls.getMethods()) {
            ApiPostMapping post = m.getAnnotation(ApiPostMapping.class);
            ApiMapping mapping = m.getAnnotation(ApiMapping.class);
            String value = post != null ? post.value() : mapping != null ? mapping.value() : null;
            if (value != null && (prefix + trim(value)).equals(trim(route))) {
                return m;
            }
        }
        return null;
    }

    private static String trim(String path) {
        String p = path.trim();
        p = p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
        return p.isEmpty() || p.startsWith("/") ? p : "/" + p;
    }

    /** The posted file: its name and its Base64 content decoded. */
    private static OpenApiFile file(JSONObject json) {
        if (json == null) {
            return null;
        }
        OpenApiFile file = new OpenApiFile();
        file.setFileName(json.getString("fileName"));
        file.setFileData(java.util.Base64.getDecoder().decode(json.getString("fileData")));
        return file;
    }

    /** The parameter's value taken from the body, converted to its declared type as fastjson does. */
    private static Object bind(Parameter p, JSONObject body) {
        if (body == null) {
            return null;
        }
        if (p.isAnnotationPresent(ApiRequestBody.class)) {
            return TypeUtils.cast(body, p.getParameterizedType(), ParserConfig.getGlobalInstance());
        }
        ApiParam param = p.getAnnotation(ApiParam.class);
        Object raw = param != null && body.containsKey(param.value()) ? body.get(param.value()) : body.get(p.getName());
        return raw == null ? null : TypeUtils.cast(raw, p.getParameterizedType(), ParserConfig.getGlobalInstance());
    }
}
