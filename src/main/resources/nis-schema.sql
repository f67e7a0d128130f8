-- The NIS tables, with the columns that LoginModule and LoginManager read.
CREATE TABLE IF NOT EXISTS CM_ACCOUNT (
    account_id INT PRIMARY KEY,
    name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS CM_ACCOUNT_OWNERSHIP (
    account_id INT NOT NULL,
    origin VARCHAR(255) NOT NULL
);

-- password holds NimSecurity.encrypt(LoginModule.LOGIN_ENCRYPT_SEED, password)
CREATE TABLE IF NOT EXISTS CM_CONTACT (
    login_name VARCHAR(255) NOT NULL,
    password VARCHAR(255),
    account_id INT NOT NULL,
    contact_id INT NOT NULL,
    acl VARCHAR(255)
);
