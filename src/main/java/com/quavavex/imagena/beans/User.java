package com.quavavex.imagena.beans;

/**
 * Usuario del servicio Imagena; token es el token de sesión que devuelve el servicio.
 */
public class User{
	private String name;
	private String lastName;
	private String email;
	private String token;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
}
