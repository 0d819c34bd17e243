/*
 * Stand-in for the hybrid-app engine: builds the module that module.json registers on a page and
 * feeds it script calls from standard input, one a line: a method name and its JSON arguments,
 * or "page" to close the page and open a new one. Each callback prints one line.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class EngineRunner {

    /**
     * Builds the module class named in module.json on a new page.
     */
    public static UZModule newModule() throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("module.json")), StandardCharsets.UTF_8);
        Class<?> moduleClass = Class.forName(new JSONObject(json).getString("class"));
        return (UZModule) moduleClass.getConstructor(UZWebView.class).newInstance(new UZWebView());
    }

    public static void main(String[] args) throws Exception {
        UZModule module = newModule();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("page")) {
                module.onClean();
                module = newModule();
                continue;
            }
            String[] call = line.split(" ", 2);
            String name = call[0];
            try {
                JSONObject arguments = new JSONObject(call.length > 1 ? call[1] : "{}");
                UZModuleContext context = new UZModuleContext(arguments, (ret, err) ->
                        System.out.println(name + " " + ret + (err == null ? "" : " " + err)));
                module.getClass().getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
            } catch (Exception e) {
                System.out.println(name + " " + e);
            }
        }
        module.onClean();
        System.exit(0);
    }
}
