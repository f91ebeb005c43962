// Stand-in for the host platform's form view: only a type here, operations run without a form.
package kd.bos.form;

public interface IFormView {
}
