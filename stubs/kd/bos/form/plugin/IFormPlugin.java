// Stand-in for the application platform (kd.bos): form plug-in interface.
package kd.bos.form.plugin;

/** 表单插件。 */
public interface IFormPlugin {
}
