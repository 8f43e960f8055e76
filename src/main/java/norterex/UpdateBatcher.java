/*
 * Single-method sink to which model updates are posted.
 */
package norterex;

interface UpdateBatcher {

    void post(ModelUpdate update);
}
