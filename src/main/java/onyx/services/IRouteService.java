package onyx.services;

/** A routing service; ServiceManagerDefault offers none. */
public interface IRouteService {
}
